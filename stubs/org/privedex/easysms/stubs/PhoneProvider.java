/*
 * Imitates the phone's message and contact providers with one in-memory SQLite database that every
 * call goes through, so the app's queries, inserts, updates and deletes act on real rows. Other
 * than on a phone, thread rows keep the date and message_count of 0 they are inserted with,
 * because no insert, update or delete here touches them again.
 */
package org.privedex.easysms.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.telephony.PhoneNumberUtils;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import org.robolectric.Robolectric;

/**
 * Stand-in for the phone's SMS/MMS and contacts providers (authorities sms, mms, mms-sms,
 * com.android.contacts, contacts), which Robolectric does not have. One SQLite database holds
 * the rows; the app's own projections, selections and sort orders run on it as SQL. A new SMS or
 * a threadID lookup gets a thread per address, as on a phone; MMS part files and contact photos
 * are served as on a phone.
 */
public class PhoneProvider extends ContentProvider {
    static final String PHONE = "vnd.android.cursor.item/phone_v2";
    private static final String[] THREADS_COLUMNS = {"_id", "date", "recipient_ids", "message_count"};
    private static final String[] SMS_BOXES = {"", "inbox", "sent", "draft", "outbox", "failed", "queued"};

    private SQLiteDatabase db;

    /** Registers the stand-in under every authority that the app queries. */
    public static PhoneProvider install() {
        return Robolectric.buildContentProvider(PhoneProvider.class).create("sms;mms;mms-sms;com.android.contacts;contacts").get();
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT)");
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, recipient_ids TEXT, date INTEGER DEFAULT 0, message_count INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, person INTEGER, date INTEGER,"
            + " read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER DEFAULT 1, body TEXT)");
        db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER, read INTEGER DEFAULT 0,"
            + " msg_box INTEGER DEFAULT 1, sub TEXT)");
        db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, ct TEXT, name TEXT, text TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, contact_id INTEGER, mimetype TEXT,"
            + " data1 TEXT, data2 INTEGER, data15 BLOB, is_primary INTEGER DEFAULT 0, display_name TEXT, starred INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE phone_lookup (raw_contact_id INTEGER, normalized_number TEXT)");
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, title TEXT, system_id TEXT)");
        db.execSQL("CREATE VIEW phones AS SELECT _id, contact_id AS person, display_name, data1 AS number, data2 AS type,"
            + " is_primary AS isprimary, starred, 0 AS primary_phone, 0 AS last_time_contacted FROM data WHERE mimetype='" + PHONE + "'");
        return true;
    }

    /** The table behind a URI, and the row condition its path adds. */
    private String[] target(Uri uri) {
        String authority = uri.getAuthority();
        List<String> path = uri.getPathSegments();
        String first = path.isEmpty() ? "" : path.get(0);
        if ("sms".equals(authority)) {
            if (first.matches("\\d+")) return new String[] {"sms", "_id=" + first};
            for (int type = 1; type < SMS_BOXES.length; type++) {
                if (SMS_BOXES[type].equals(first)) return new String[] {"sms", "type=" + type};
            }
            return new String[] {"sms", null};
        }
        if ("mms".equals(authority)) {
            if ("part".equals(first)) return new String[] {"part", path.size() > 1 ? "_id=" + Long.parseLong(path.get(1)) : null};
            return new String[] {"pdu", first.matches("\\d+") ? "_id=" + first : null};
        }
        if ("mms-sms".equals(authority) && "conversations".equals(first) && path.size() == 3) {
            return new String[] {"threads", "_id=" + Long.parseLong(path.get(1))};
        }
        if ("mms-sms".equals(authority) && "canonical-address".equals(first)) {
            return new String[] {"canonical_addresses", "_id=" + (path.get(1).matches("\\d+") ? path.get(1) : "-1")};
        }
        if ("com.android.contacts".equals(authority) && "contacts".equals(first) && path.size() == 3) {
            return new String[] {"data", "contact_id=" + Long.parseLong(path.get(1)) + " AND mimetype='vnd.android.cursor.item/photo'"};
        }
        if ("com.android.contacts".equals(authority) && ("data".equals(first) || "groups".equals(first))) {
            return new String[] {first, null};
        }
        if ("contacts".equals(authority) && "phones".equals(first)) return new String[] {"phones", null};
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private static String where(String condition, String selection) {
        if (condition == null) return selection;
        return selection == null ? condition : condition + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("mms-sms".equals(uri.getAuthority()) && "threadID".equals(uri.getLastPathSegment())) {
            return db.rawQuery("SELECT ? AS _id", new String[] {Long.toString(threadId(uri.getQueryParameter("recipient")))});
        }
        String[] target = target(uri);
        if ("threads".equals(target[0]) && projection == null) projection = THREADS_COLUMNS;
        if ("canonical_addresses".equals(target[0]) && projection == null) projection = new String[] {"address"};
        return db.query(target[0], projection, where(target[1], selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] target = target(uri);
        values = new ContentValues(values);
        if ("sms".equals(target[0])) {
            if (target[1] != null) values.put("type", Integer.parseInt(target[1].substring(5)));
            if (!values.containsKey("thread_id")) values.put("thread_id", threadId(values.getAsString("address")));
            if (!values.containsKey("date")) values.put("date", System.currentTimeMillis());
        }
        long id = db.insertOrThrow(target[0], null, values);
        if ("data".equals(target[0]) && PHONE.equals(values.getAsString("mimetype"))) {
            String reversed = new StringBuilder(PhoneNumberUtils.stripSeparators(values.getAsString("data1"))).reverse().toString();
            db.execSQL("INSERT INTO phone_lookup VALUES (?, ?)", new Object[] {values.get("raw_contact_id"), reversed});
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] target = target(uri);
        return db.update(target[0], values, where(target[1], selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] target = target(uri);
        return db.delete(target[0], where(target[1], selection), selectionArgs);
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, where the phone's providers give a MIME type for each URI they know.
        return null;
    }

    /** MMS part data, in a file per part as on a phone. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String[] target = target(uri);
        if (!"part".equals(target[0]) || target[1] == null) throw new FileNotFoundException(uri.toString());
        File dir = new File(getContext().getFilesDir(), "parts");
        dir.mkdirs();
        return ParcelFileDescriptor.open(new File(dir, target[1].substring(4)), ParcelFileDescriptor.parseMode(mode));
    }

    /** The thread of an address, made on first use with its canonical address. */
    private long threadId(String address) {
        long recipient;
        try (Cursor c = db.rawQuery("SELECT _id FROM canonical_addresses WHERE PHONE_NUMBERS_EQUAL(address, ?) OR address = ?",
                new String[] {address, address})) {
            recipient = c.moveToFirst() ? c.getLong(0) : -1;
        }
        if (recipient < 0) {
            ContentValues values = new ContentValues();
            values.put("address", address);
            recipient = db.insert("canonical_addresses", null, values);
        }
        try (Cursor c = db.rawQuery("SELECT _id FROM threads WHERE recipient_ids = ?", new String[] {Long.toString(recipient)})) {
            if (c.moveToFirst()) return c.getLong(0);
        }
        ContentValues values = new ContentValues();
        values.put("recipient_ids", Long.toString(recipient));
        return db.insert("threads", null, values);
    }
}
