/*
 * Resolves text smileys to drawable IDs in two steps: smileyToEmo maps a smiley such as ":-)" to
 * an emo name such as "happy", and emoToID maps that name to a drawable resource. Both maps are
 * filled once by the static initializer when the class loads. getEmo covers only the second step,
 * so callers look up the smiley first. Lookups are exact and case-sensitive, so ":-p" has no entry
 * while ":-P" does.
 */
package org.privedex.easysms;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides the EMO icons <br>
 * Smileys are mapped to their EMO icons
 */
public class EmoIcons {
  private static final String LOGTAG = "EasySMS." + EmoIcons.class.getSimpleName();
  // EMO to resource_ID map
  static final Map<String, Integer> emoToID =
      new HashMap<String, Integer>();
  // Smiley to emo map
  static final Map<String, String> smileyToEmo =
      new HashMap<String, String>();

  /**
   * Returns the EMO icons ID
   * 
   * @param emo
   */
  public static int getEmo(String emo) {
    Log.d(LOGTAG, "Returning emo " + emo);
    // An emo name missing from emoToID gives null from the map, and unboxing that to int throws a
    // NullPointerException.
    return emoToID.get(emo);
  }

  static {
    // 17 emo names, each bound to one drawable; every name used as a value in smileyToEmo below is
    // among them, so each mapped smiley resolves to an icon.
    emoToID.put("angel", R.drawable.emo_im_angel);
    emoToID.put("cool", R.drawable.emo_im_cool);
    emoToID.put("crying", R.drawable.emo_im_crying);
    emoToID.put("embarrassed", R.drawable.emo_im_embarrassed);
    emoToID.put("foot_in_mouth", R.drawable.emo_im_foot_in_mouth);
    emoToID.put("happy", R.drawable.emo_im_happy);
    emoToID.put("kissing", R.drawable.emo_im_kissing);
    emoToID.put("laughing", R.drawable.emo_im_laughing);
    emoToID.put("lips_are_sealed", R.drawable.emo_im_lips_are_sealed);
    emoToID.put("money_mouth", R.drawable.emo_im_money_mouth);
    emoToID.put("sad", R.drawable.emo_im_sad);
    emoToID.put("surprised", R.drawable.emo_im_surprised);
    emoToID.put("tongue_sticking_out", R.drawable.emo_im_tongue_sticking_out);
    emoToID.put("undecided", R.drawable.emo_im_undecided);
    emoToID.put("winking", R.drawable.emo_im_winking);
    emoToID.put("wtf", R.drawable.emo_im_wtf);
    emoToID.put("yelling", R.drawable.emo_im_yelling);
    // Several spellings share one emo, e.g. ":-)", ":)", "(-:" and "(:" all give "happy"; each
    // smiley key appears once, so no later put overwrites an earlier one.
    smileyToEmo.put("0:-)", "angel");
    smileyToEmo.put("O:-)", "angel");
    smileyToEmo.put("o:-)", "angel");
    smileyToEmo.put("B-)", "cool");
    smileyToEmo.put("8-)", "cool");
    smileyToEmo.put("B)", "cool");
    smileyToEmo.put("8)", "cool");
    smileyToEmo.put(":'(", "crying");
    smileyToEmo.put(":\u00b4(", "crying");
    smileyToEmo.put(":`(", "crying");
    smileyToEmo.put(":-[", "embarrassed");
    smileyToEmo.put(":[", "embarrassed");
    smileyToEmo.put(":-!", "foot_in_mouth");
    smileyToEmo.put(":!", "foot_in_mouth");
    smileyToEmo.put(":-)", "happy");
    smileyToEmo.put(":)", "happy");
    smileyToEmo.put("(-:", "happy");
    smileyToEmo.put("(:", "happy");
    smileyToEmo.put(":-*", "kissing");
    smileyToEmo.put(":*", "kissing");
    smileyToEmo.put(":-D", "laughing");
    smileyToEmo.put(":D", "laughing");
    smileyToEmo.put(":-X", "lips_are_sealed");
    smileyToEmo.put(":X", "lips_are_sealed");
    smileyToEmo.put(":-$", "money_mouth");
    smileyToEmo.put(":$", "money_mouth");
    smileyToEmo.put(":-(", "sad");
    smileyToEmo.put(":(", "sad");
    smileyToEmo.put(")-:", "sad");
    smileyToEmo.put("):", "sad");
    // The eyes decide the emo: "=-O" is surprised, while ":-O" further down is yelling.
    smileyToEmo.put("=-O", "surprised");
    smileyToEmo.put("=-0", "surprised");
    smileyToEmo.put("=-o", "surprised");
    smileyToEmo.put("=O", "surprised");
    smileyToEmo.put(":-P", "tongue_sticking_out");
    smileyToEmo.put(":P", "tongue_sticking_out");
    smileyToEmo.put(":-/", "undecided");
    // The doubled backslash is a Java escape; the key is the three characters colon, hyphen,
    // backslash.
    smileyToEmo.put(":-\\", "undecided");
    smileyToEmo.put(":/", "undecided");
    smileyToEmo.put(":\\", "undecided");
    smileyToEmo.put(";-)", "winking");
    smileyToEmo.put(";)", "winking");
    smileyToEmo.put("o_O", "wtf");
    smileyToEmo.put(":-O", "yelling");
    smileyToEmo.put(":-0", "yelling");
    smileyToEmo.put(":-o", "yelling");
    smileyToEmo.put(":O", "yelling");
    smileyToEmo.put(":0", "yelling");
    smileyToEmo.put(":o", "yelling");
  }
}
