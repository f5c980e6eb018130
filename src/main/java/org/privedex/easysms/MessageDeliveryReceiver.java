package org.privedex.easysms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class MessageDeliveryReceiver extends BroadcastReceiver
{
    static final String ACTION_SENT = "org.privedex.easysms.MESSAGE_DELIVERY_SENT";
    static final String ACTION_DELIVERED = "org.privedex.easysms.MESSAGE_DELIVERY_DONE";

    static final String KEY_ID = "sms-id";
    static final String KEY_ACTION = "action";
    static final String SENT = "sent";
    static final String DELIVERED = "delivered";
    private static final String LOGTAG = MainActivity.EASY_SMS + MessageDeliveryReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d(LOGTAG, "Received: " + intent.getAction());
        if (intent.getAction().equals(ACTION_DELIVERED))
        {
            Log.d(LOGTAG, "Service: action " + intent.getStringExtra(KEY_ACTION));
            Log.d(LOGTAG, "Service: id " + intent.getStringExtra(KEY_ID));
            Log.d(LOGTAG, "############ URI, delivered: " + intent.getData());
            String id = intent.getData().toString().replace("easysms://", "");
            Log.d(LOGTAG, "############# ID: " + id);

            ContentValues values = new ContentValues();
            values.put("status", 0);
            // Only the status column is set, to 0, on the row with that _id. count is 0 when no
            // row matches.
            int count = context.getContentResolver().update(MessageHelper.SMS_URI, values, "_id=?", new String[] { id });
            Log.d(LOGTAG, "Update count: " + count);
        }
        else if (intent.getAction().equals(ACTION_SENT))
        {
            Log.d(LOGTAG, "Service: action " + intent.getStringExtra(KEY_ACTION));
            Log.d(LOGTAG, "Service: id " + intent.getStringExtra(KEY_ID));
            Log.d(LOGTAG, "************* URI, sent: " + intent.getData() + "/" + getResultCode());
            // The result code is the one set when the pending intent for this part fired;
            // Activity.RESULT_OK means the part went out.
            int result = getResultCode();
            String id = intent.getData().toString().replace("easysms://", "");

            if (intent.getData().toString().contains("+++"))
            {
                // partial part, waiting for last part
                id = id.substring(0, id.indexOf("+"));
                Log.d(LOGTAG, "SMS " + id + ": Send result for first or middle part, waiting for last part");

                Log.d(LOGTAG, "********** RESULT: " + result);
                // Failed parts are not counted.
                if (result == Activity.RESULT_OK)
                {
                    // The map is keyed by the id string. With no entry, the success is only logged
                    // and nothing is counted.
                    int[] resultCount = MessageHelper.MONITOR.get(id);
                    if (resultCount != null)
                    {
                        resultCount[0]++;
                        Log.d(LOGTAG, "Result count for " + id + " now: " + resultCount[0] + "/" + resultCount[1]);
                    }
                    else
                    {
                        Log.d(LOGTAG, "Result count not found for " + id);
                    }
                }
            }
            else
            {

                Log.d(LOGTAG, "********** RESULT: " + result);
                ContentValues values = new ContentValues();

                // Only the last part's result decides the row, sent or failed. Status 64 means a
                // report is pending, and -1 means none was requested.
                if (result == Activity.RESULT_OK)
                {
                    Log.d(LOGTAG, "************** SENT");
                    int[] resultCount = MessageHelper.MONITOR.get(id);
                    if (resultCount != null)
                    {
                        resultCount[0]++;
                        Log.d(LOGTAG, "Result count for " + id + " now: " + resultCount[0] + "/" + resultCount[1]);
                    }
                    else
                    {
                        Log.d(LOGTAG, "Result count not found for " + id);
                    }
                    values.put("type", MessageHelper.TYPE_SENT);
                    // Reads the same preference the settings screen writes, with the same default
                    // of true.
                    SharedPreferences pref = context.getSharedPreferences(MainActivity.EASY_SMS_SP, Context.MODE_PRIVATE);
                    if (pref.getBoolean(MainActivity.REQ_REPORT, true))
                    {
                        Log.d(LOGTAG, "Waiting for Report now");
                        values.put("status", 64);
                    }
                    else
                    {
                        Log.d(LOGTAG, "No report requested");
                        values.put("status", -1);
                    }
                }
                else
                {
                    // On failure only the type changes; the status column keeps its value.
                    values.put("type", MessageHelper.TYPE_FAILED);
                    Log.d(LOGTAG, "************** NOT SEND");
                }
                Log.d(LOGTAG, "Set result to send");
                int count = context.getContentResolver().update(MessageHelper.SMS_URI, values, "_id=?", new String[] { id });
                Log.d(LOGTAG, "Update count: " + count);
            }
        }
        else
        {
            // Any other action is only logged.
            Log.d(LOGTAG, "UNKNOWN INTENT");
        }
    }

}
