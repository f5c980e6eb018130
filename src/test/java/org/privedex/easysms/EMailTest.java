/*
 * Starts a local GreenMail SMTP server for every test, then drives the e-mail settings screen and
 * the mail action of the conversation page against it. testButton fills the screen as a user would
 * and presses Test, which sends a test message and stores the outcome in EMAIL_OK. The
 * conversation's mail action depends on that flag and on the contact having an e-mail address. The
 * server keeps received messages in arrival order, so the indexes used later count every mail a
 * test caused, including the Test button's.
 */
package org.privedex.easysms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import javax.mail.internet.MimeMessage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The e-mail settings screen with its Test button, and the mail button of a conversation. */
public class EMailTest extends ServiceTestBase {
    /**
     * Created anew before each test and stopped after it, so received messages never carry over
     * between tests.
     */
    private GreenMail smtp;
    private int smtpPort;

    @Before
    public void startSmtp() throws Exception {
        // Binding port 0 makes the system choose a free port. The socket closes when the try block
        // ends, so GreenMail can then bind that same port.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            smtpPort = free.getLocalPort();
        }
        smtp = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        // Creates the account whose address, login and password testButton types in, so
        // authentication on the server succeeds.
        smtp.setUser("me@example.org", "me", "secret");
    }

    @After
    public void stopSmtp() {
        smtp.stop();
    }

    /** Fills the e-mail settings screen as a user would and presses Test. */
    private ActivityController<EMailConfigActivity> testButton(String port) {
        // setup runs the screen through create and resume, so its views and listeners exist before
        // the fields are filled. SSL and TLS are unchecked to match the plain SMTP server.
        ActivityController<EMailConfigActivity> screen = Robolectric.buildActivity(EMailConfigActivity.class).setup();
        EMailConfigActivity activity = screen.get();
        ((EditText) activity.findViewById(R.id.serverEmailField)).setText("127.0.0.1");
        ((EditText) activity.findViewById(R.id.portEmailField)).setText(port);
        ((EditText) activity.findViewById(R.id.fromAddressEmailField)).setText("me@example.org");
        ((EditText) activity.findViewById(R.id.fromNameEmailField)).setText("Me");
        ((EditText) activity.findViewById(R.id.loginEmailField)).setText("me");
        ((EditText) activity.findViewById(R.id.passwordEmailField)).setText("secret");
        ((CheckBox) activity.findViewById(R.id.sslField)).setChecked(false);
        ((CheckBox) activity.findViewById(R.id.tlsField)).setChecked(false);
        activity.findViewById(R.id.testemailbutton).performClick();
        return screen;
    }

    @Test
    public void testButtonMailsTheSenderAndStoresTheResult() throws Exception {
        testButton(Integer.toString(smtpPort));
        assertEquals("Test ok!", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getBoolean(EMailConfigActivity.EMAIL_OK, false));
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("Test from EasySMS", mail.getSubject());
        assertEquals("me@example.org", mail.getAllRecipients()[0].toString());

        // With the server stopped, the same settings fail to connect, and the press must store
        // EMAIL_OK as false.
        smtp.stop();
        testButton(Integer.toString(smtpPort));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: Sending the email to the following server failed"));
        // The default passed is true, so the assertion only passes if false was actually written.
        assertFalse(prefs().getBoolean(EMailConfigActivity.EMAIL_OK, true));
    }

    @Test
    public void savingAppliesThePortRule() {
        // Each pair is the typed port and the stored result: an empty field and 65535 fall back to
        // 465, and 587 is kept. c[0] is used as the assertion message to name the failing input.
        String[][] cases = {{"", "465"}, {"65535", "465"}, {"587", "587"}};
        for (String[] c : cases) {
            EMailConfigActivity activity = Robolectric.buildActivity(EMailConfigActivity.class).setup().get();
            ((EditText) activity.findViewById(R.id.portEmailField)).setText(c[0]);
            activity.findViewById(R.id.saveemailbutton).performClick();
            assertEquals(c[0], Integer.parseInt(c[1]), prefs().getInt(EMailConfigActivity.EMAIL_PORT, 0));
        }
        EditText port = Robolectric.buildActivity(EMailConfigActivity.class).setup().get().findViewById(R.id.portEmailField);
        port.setText("99999999999");
        // Calling the focus listener directly simulates leaving the field. A value too large for
        // an int is reset to 465 in the field itself.
        port.getOnFocusChangeListener().onFocusChange(port, false);
        assertEquals("465", port.getText().toString());
    }

    private String mailButton() throws Exception {
        // Contact 4 gets the number as a phone entry. Tests that need an address add an e-mail
        // entry for the same contact separately.
        contact(4, "Anna", "vnd.android.cursor.item/phone_v2", "+4930555");
        sms("+4930555", "are you there?", 1, 1, 1000);
        if (service == null) startService();
        return get("/showthread?thread=" + threadOf("+4930555") + "&action=mail&text=yes+I+am");
    }

    @Test
    public void mailButtonMailsTheContactWithTheConversation() throws Exception {
        // The Test press leaves EMAIL_OK true and puts the test message at index 0 on the server.
        testButton(Integer.toString(smtpPort)).pause();
        contact(4, "Anna", "vnd.android.cursor.item/email_v2", "anna@example.org");
        assertTrue(mailButton().contains("<p><b>Mailed to anna@example.org</b></p>"));
        // Index 1, because index 0 is the Test button's message.
        MimeMessage mail = smtp.getReceivedMessages()[1];
        assertEquals("anna@example.org", mail.getAllRecipients()[0].toString());
        assertEquals("Reply to your SMS", mail.getSubject());
        String body = GreenMailUtil.getBody(mail);
        // The body holds the reply and, while EMAIL_ADD_HISTORY is on, the earlier message
        // prefixed with "you: ".
        assertTrue(body.contains("yes I am") && body.contains("you: are you there?"));

        prefs().edit().putBoolean(EMailConfigActivity.EMAIL_ADD_HISTORY, false).commit();
        mailButton();
        // The third mail, at index 2, is sent with history off and leaves out the earlier message.
        assertFalse(GreenMailUtil.getBody(smtp.getReceivedMessages()[2]).contains("are you there?"));
    }

    @Test
    public void mailButtonRefusesWithoutSettingsOrAddress() throws Exception {
        // Without EMAIL_OK the action is refused. Setting the flag by hand then skips the Test
        // button and reaches the address check.
        assertTrue(mailButton().contains("E-mail is not configured"));
        prefs().edit().putBoolean(EMailConfigActivity.EMAIL_OK, true).commit();
        assertTrue(mailButton().contains("This contact has no e-mail address."));
        // Neither refusal sends anything to the server.
        assertEquals(0, smtp.getReceivedMessages().length);
        prefs().edit().putBoolean(MainActivity.MAIL_BUTTON, true).commit();
        // With MAIL_BUTTON set, the page has no form field named mail.
        assertFalse(mailButton().contains("name=\"mail\""));
    }
}
