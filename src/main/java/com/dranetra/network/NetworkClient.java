/*
 * Wraps each server exchange of the app in a static method that builds a JSON body, sends it
 * through post() and parses the reply into entities. Bodies start from request(), which holds the
 * device id and show token, or from sessionsRequest(), which holds the device id and numeric event
 * id. post() sends the body with a fixed length, turns any status but 200 into a
 * ServerAccessException and otherwise returns the open connection. call() reads that connection as
 * UTF-8 JSON, while importDataBase, getLeadImage and fetchImage also write bytes to files. No
 * state is kept between calls except files written on disk.
 */
package com.dranetra.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;

import com.dranetra.ETApplication;
import com.dranetra.R;
import com.dranetra.entities.Account;
import com.dranetra.entities.Event;
import com.dranetra.entities.FeError;
import com.dranetra.entities.Field;
import com.dranetra.entities.Lead;
import com.dranetra.entities.LinkTemperatureRecordingResponse;
import com.dranetra.entities.Picture;
import com.dranetra.entities.RocAttendee;
import com.dranetra.entities.Room;
import com.dranetra.entities.RoomAttendee;
import com.dranetra.entities.RoomAttendeesResponse;
import com.dranetra.entities.ScanInOutResponse;
import com.dranetra.entities.Session;
import com.dranetra.entities.Tag;
import com.dranetra.entities.TagValue;
import com.dranetra.entities.TemperatureRecording;
import com.dranetra.exceptions.CancelAsyncTaskException;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.tasks.GetDataBaseTask;
import com.dranetra.utils.IOUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Talks to the show server. Each call POSTs a JSON object to the string resource server_base_url
 * followed by the endpoint name. A 200 reply carries JSON, or the raw bytes of the show database
 * or a lead picture. Any other status, 202 and 204 included, is thrown as a ServerAccessException
 * with that status and the server's message. Transport failures stay IOExceptions.
 */
public class NetworkClient {

    /**
     * Both timeouts are set on each connection opened here, including the plain GET in
     * getAttendeePicture; a stalled read fails after a minute with an IOException.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 60000;
    /**
     * Chunk size for the database download; each chunk read brings one cancel check and one
     * progress callback.
     */
    private static final int BUFFER_SIZE = 16384;
    /**
     * Subfolder of IOUtils.getAppDirectory that fetchImage writes cached logos into.
     */
    private static final String IMAGES_DIR = "images";

    public static Event activateEvent(Context context, String deviceId, String regCode)
            throws IOException, ServerAccessException, JSONException {
        // The returned show is parsed by toEvent, the same way as each entry of the events list.
        return toEvent(call(context, "activate", new JSONObject().put("device_id", deviceId).put("reg_code", regCode)));
    }

    public static List<Event> getEventActivationList(Context context, String deviceId)
            throws IOException, ServerAccessException, JSONException {
        // getJSONArray throws JSONException when the reply lacks events, so a missing list fails
        // instead of giving an empty result.
        JSONArray events = call(context, "events", new JSONObject().put("device_id", deviceId)).getJSONArray("events");
        List<Event> result = new ArrayList<Event>();
        for (int i = 0; i < events.length(); i++) {
            result.add(toEvent(events.getJSONObject(i)));
        }
        return result;
    }

    public static void saveActivationData(Context context, String deviceId, String token, String nickname)
            throws IOException, ServerAccessException, JSONException {
        // The reply is parsed but not used; success shows only as the absence of an exception.
        call(context, "profile", request(deviceId, token).put("nickname", nickname));
    }

    public static void linkMaster(Context context, String deviceId, String token, Account account)
            throws IOException, ServerAccessException, JSONException {
        call(context, "link_master", request(deviceId, token).put("name", account.getAccountName())
                .put("login", account.getLogin()));
    }

    public static void unlinkMaster(Context context, String deviceId, String token, Account account)
            throws IOException, ServerAccessException, JSONException {
        call(context, "unlink_master", request(deviceId, token).put("login", account.getLogin()));
    }

    public static List<Account> getMasters(Context context, String deviceId, String token)
            throws IOException, ServerAccessException, JSONException {
        JSONArray accounts = call(context, "masters", request(deviceId, token)).getJSONArray("accounts");
        List<Account> result = new ArrayList<Account>();
        for (int i = 0; i < accounts.length(); i++) {
            Account account = new Account(accounts.getJSONObject(i).getString("name"),
                    accounts.getJSONObject(i).getString("login"));
            // Each account built from the server list is marked synced.
            account.setSynced(true);
            result.add(account);
        }
        return result;
    }

    /**
     * An empty token unlinks the device from every show.
     */
    public static boolean unlinkDevice(Context context, String deviceId, String eventToken)
            throws IOException, ServerAccessException, JSONException {
        // getBoolean throws JSONException when success is missing, so a false result means the
        // reply held an explicit false.
        return call(context, "unlink", request(deviceId, eventToken)).getBoolean("success");
    }

    /**
     * The contractor logo of the device's latest show, cached as images/active_event_image.cache.
     * Returns null when the server has none for this device.
     */
    public static ETApplication.BitmapHelper getActiveEventImage(Context context, boolean tryGetImageLocally,
            String deviceId, String type) throws IOException, ServerAccessException, JSONException {
        // When localImage returns null, whether the file is missing or could not be decoded, the
        // image is fetched from the server.
        if (tryGetImageLocally) {
            ETApplication.BitmapHelper local = localImage(context, IOUtils.ACTIVE_IMAGE_FILE_NAME);
            if (local != null) {
                return local;
            }
        }
        try {
            return fetchImage(context, new JSONObject().put("device_id", deviceId).put("type", type),
                    IOUtils.ACTIVE_IMAGE_FILE_NAME);
        } catch (ServerAccessException e) {
            // post raises a 204 reply as a ServerAccessException; here it means no image and gives
            // null, while any other status is rethrown.
            if (e.getErrorCode() == HttpURLConnection.HTTP_NO_CONTENT) {
                return null;
            }
            throw e;
        }
    }

    /**
     * The show's logo, cached as images/token+type where IOUtils.findEventImageOnFileSystem looks.
     * With tryGetImageLocally the cached copy is returned without a request when there is one.
     */
    public static ETApplication.BitmapHelper getEventImage(Context context, boolean tryGetImageLocally,
            String deviceId, String token, String type) throws IOException, ServerAccessException, JSONException {
        if (tryGetImageLocally) {
            ETApplication.BitmapHelper local = localImage(context, token + type);
            if (local != null) {
                return local;
            }
        }
        // The cache name is token and type joined with nothing between them, e.g. token abc and
        // type logo give abclogo, so each show keeps one file per type.
        return fetchImage(context, request(deviceId, token).put("type", type), token + type);
    }

    public static int getDataBaseVersion(Context context, String deviceId, String eventToken)
            throws IOException, ServerAccessException, JSONException {
        return call(context, "db_version", request(deviceId, eventToken)).getInt("version");
    }

    /**
     * Downloads the show database into IOUtils.getTempDbFile and returns its version. Progress is
     * reported in bytes.
     */
    public static int importDataBase(Context context, String deviceId, String token, int version,
            GetDataBaseTask.OnDownloadSizeListener listener, GetDataBaseTask task)
            throws IOException, ServerAccessException, JSONException, CancelAsyncTaskException {
        // post has already checked for status 200, so only a successful reply reaches the
        // streaming code below.
        HttpURLConnection connection = post(context, "database", request(deviceId, token).put("version", version));
        InputStream in = null;
        OutputStream out = null;
        try {
            // getHeaderFieldInt falls back to the requested version when the header is missing or
            // not an integer.
            int newVersion = connection.getHeaderFieldInt("X-Db-Version", version);
            // getContentLength is -1 when the server sends no length, and the listener then
            // receives -1 as the maximum.
            listener.onUpdateMaxSize(connection.getContentLength());
            in = connection.getInputStream();
            // FileOutputStream truncates the file, so an earlier download is replaced; after a
            // cancel or failure the file holds the bytes written so far.
            out = new FileOutputStream(IOUtils.getTempDbFile(context, token));
            byte[] buffer = new byte[BUFFER_SIZE];
            // Running byte count sent to the listener, e.g. three full reads report 16384, 32768
            // and 49152.
            int done = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                // The check runs before each chunk is written, so a cancelled task stops within
                // one buffer and the finally block still closes both streams.
                if (task.isCancelled()) {
                    throw new CancelAsyncTaskException();
                }
                out.write(buffer, 0, read);
                done += read;
                listener.onUpdateSize(done);
            }
            return newVersion;
        } finally {
            // Streams are closed and the connection dropped on success, cancel and error alike.
            IOUtils.close(in);
            IOUtils.close(out);
            connection.disconnect();
        }
    }

    /**
     * Returns the tags with their server ids, keeping the local ids.
     */
    public static List<Tag> exportTag(Context context, String deviceId, String token, List<Tag> tags)
            throws IOException, ServerAccessException, JSONException {
        JSONArray json = new JSONArray();
        for (Tag tag : tags) {
            json.put(toJson(tag, tag.getValues()));
        }
        JSONArray exported = call(context, "tags", request(deviceId, token).put("tags", json)).getJSONArray("tags");
        List<Tag> result = new ArrayList<Tag>();
        // Reply entries are matched to the sent tags by position, not by id: the i-th exported tag
        // and its j-th value give the server ids for tags.get(i) and its j-th value. A shorter
        // reply array makes getJSONObject throw JSONException.
        for (int i = 0; i < tags.size(); i++) {
            Tag tag = tags.get(i);
            JSONObject exportedTag = exported.getJSONObject(i);
            JSONArray exportedValues = exportedTag.getJSONArray("values");
            // Only the server id comes from the reply; local id, type, name and report type are
            // copied from the sent tag.
            Tag synced = new Tag(tag.getId(), exportedTag.getInt("server_id"), tag.getType(), tag.getName(),
                    tag.getReportType(), 0);
            for (int j = 0; j < tag.getValues().size(); j++) {
                TagValue value = tag.getValues().get(j);
                // Each value keeps its local id, type and text and gains the server id found at
                // the same position in the reply.
                synced.addValue(new TagValue(value.getId(), exportedValues.getJSONObject(j).getInt("server_id"),
                        value.getType(), value.getValue()));
            }
            result.add(synced);
        }
        return result;
    }

    public static void hideTag(Context context, String deviceId, String token, List<Tag> tags)
            throws IOException, ServerAccessException, JSONException {
        JSONArray json = new JSONArray();
        for (Tag tag : tags) {
            // Each tag is sent with an empty values array, so only the tag's own fields reach the
            // server.
            json.put(toJson(tag, Collections.<TagValue>emptyList()));
        }
        call(context, "hide_tags", request(deviceId, token).put("tags", json));
    }

    /**
     * Returns the server's sync time in milliseconds.
     */
    public static long saveLead(Context context, String deviceId, String token, List<Lead> leads, String aesKey)
            throws IOException, ServerAccessException, JSONException {
        JSONArray json = new JSONArray();
        for (Lead lead : leads) {
            JSONArray tags = new JSONArray();
            // Qualifiers and documents go without values, while surveys carry only the values
            // whose isSelected is true.
            for (Tag tag : lead.getQualifiers()) {
                tags.put(toJson(tag, Collections.<TagValue>emptyList()));
            }
            for (Tag tag : lead.getDocuments()) {
                tags.put(toJson(tag, Collections.<TagValue>emptyList()));
            }
            for (Tag tag : lead.getSurveys()) {
                List<TagValue> selected = new ArrayList<TagValue>();
                for (TagValue value : tag.getValues()) {
                    if (value.isSelected()) {
                        selected.add(value);
                    }
                }
                tags.put(toJson(tag, selected));
            }
            // A lead's field map becomes a nested JSON object; JSONObject.put with a null value
            // removes the key, so a null note or other null property is left out of the lead.
            json.put(new JSONObject().put("scan_code", lead.getScanCode())
                    .put("scan_timestamp", lead.getScanTimeStamp())
                    .put("note", lead.getNote())
                    .put("tote_bag", lead.getToteBagsForDb())
                    .put("last_modified", lead.getLastModified())
                    .put("fields", new JSONObject(lead.getFields()))
                    .put("tags", tags));
        }
        return call(context, "leads", request(deviceId, token).put("leads", json)).getLong("sync_time");
    }

    /**
     * Uploads the picture file and returns its server id.
     */
    public static int saveLeadImage(Context context, String deviceId, String token, Picture picture)
            throws IOException, ServerAccessException, JSONException {
        // The whole file is read into memory and Base64-encoded without line breaks, which makes
        // the text about four thirds the size of the file.
        return call(context, "picture_upload", request(deviceId, token).put("scan_code", picture.getScanCode())
                .put("data", Base64.encodeToString(readFile(picture.getPic()), Base64.NO_WRAP))).getInt("server_id");
    }

    /**
     * Saves the picture under the app's pictures folder and sets its path and bitmap.
     */
    public static Picture getLeadImage(Context context, String deviceId, String token, Picture picture)
            throws IOException, ServerAccessException, JSONException {
        // This endpoint replies with raw image bytes, not JSON, so readBytes is used instead of
        // call.
        byte[] image = readBytes(post(context, "picture", request(deviceId, token).put("server_id", picture.getServerId())));
        // The name depends only on the server id, e.g. id 42 gives IMG_server_42.jpg, so
        // downloading the same picture again overwrites the earlier copy.
        File file = new File(IOUtils.getAppPicturesDirectory(context), "IMG_server_" + picture.getServerId() + ".jpg");
        writeFile(file, image);
        picture.setPic(file.getPath());
        // decodeByteArray returns null for bytes it cannot decode, leaving the picture with a path
        // but no bitmap.
        picture.setBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
        return picture;
    }

    /**
     * A picture that never reached the server has nothing to delete there.
     */
    public static boolean deleteLeadImage(Context context, String deviceId, String token, Picture picture)
            throws IOException, ServerAccessException, JSONException {
        if (picture.getServerId() == -1) {
            return true;
        }
        return call(context, "picture_delete", request(deviceId, token).put("server_id", picture.getServerId()))
                .getBoolean("deleted");
    }

    public static Lead scanAttendee(Context context, String deviceId, String token, String scanCode, String dbKey,
            List<Field> baseViewFields, List<Field> extendedViewFields)
            throws IOException, ServerAccessException, JSONException {
        // Only the fields object of the reply is used; toMap copies each of its entries into the
        // string map the Lead is built from.
        JSONObject fields = call(context, "scan_attendee", request(deviceId, token).put("scan_code", scanCode))
                .getJSONObject("fields");
        return new Lead(scanCode, toMap(fields), baseViewFields, extendedViewFields);
    }

    /**
     * Hands the leads file to the server, which e-mails it inline or as an attachment.
     */
    public static void saveLeadsFile(Context context, String recipientEmail, String message, String inlineFlag,
            String leadsFilePath, String leadsFileName, String deviceId, String token)
            throws IOException, ServerAccessException {
        try {
            // JSON errors while building the request are rethrown as IOException, so callers
            // handle only IOException and ServerAccessException; a file that cannot be read also
            // fails as IOException.
            call(context, "leads_file", request(deviceId, token).put("email", recipientEmail).put("message", message)
                    .put("inline", inlineFlag).put("file", fileJson(leadsFilePath, leadsFileName)));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Uploads the app log, the leads log and the database copy with the device details. A file
     * that is missing is left out.
     */
    public static void saveDebugInfo(Context context, String logFilePath, String logFileName,
            String leadsLogFilePath, String leadsLogFileName, String dbFilePath, String dbFileName,
            String deviceId, String token) throws IOException, ServerAccessException {
        try {
            JSONArray files = new JSONArray();
            // Each pair is a path and a name; a null path or one that is not a regular file is
            // skipped, e.g. with no leads log only two files are sent.
            String[][] attachments = {{logFilePath, logFileName}, {leadsLogFilePath, leadsLogFileName},
                    {dbFilePath, dbFileName}};
            for (String[] attachment : attachments) {
                if (attachment[0] != null && new File(attachment[0]).isFile()) {
                    files.put(fileJson(attachment[0], attachment[1]));
                }
            }
            // Device details come from android.os.Build: OS release, model and manufacturer.
            call(context, "debug_info", request(deviceId, token).put("os_version", Build.VERSION.RELEASE)
                    .put("model", Build.MODEL).put("manufacturer", Build.MANUFACTURER).put("files", files));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * GETs the absolute picture URL the server put in a scan reply.
     */
    public static byte[] getAttendeePicture(Context context, String url) throws IOException {
        // Unlike post, this opens the given URL directly as a GET without a body and reports a
        // status other than 200 as a plain IOException, not ServerAccessException.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        connection.setReadTimeout(READ_TIMEOUT_MILLIS);
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Attendee picture request failed with HTTP " + status);
        }
        return readBytes(connection);
    }

    public static List<Room> getRooms(Context context, String deviceId, int eventId)
            throws IOException, ServerAccessException, JSONException {
        JSONArray rooms = call(context, "rooms", sessionsRequest(deviceId, eventId)).getJSONArray("rooms");
        List<Room> result = new ArrayList<Room>();
        for (int i = 0; i < rooms.length(); i++) {
            result.add(toRoom(rooms.getJSONObject(i)));
        }
        return result;
    }

    /**
     * attendeeInfo only looks the badge up; otherwise the scan at scanTimestamp is recorded, or
     * with updateScan changed to the new direction ("DELETE" removes it).
     */
    public static ScanInOutResponse scanAttendeeInOut(Context context, String deviceId, int eventId, int roomId,
            String scanDirection, String badgeId, long scanTimestamp, boolean attendeeInfo, boolean updateScan,
            List<Field> extendedViewFields) throws IOException, ServerAccessException, JSONException {
        // The fields array lists the column name of each extended view field.
        JSONArray fields = new JSONArray();
        for (Field field : extendedViewFields) {
            fields.put(field.getColumnName());
        }
        // The time measured covers only the call: sending, the server's work, reading and JSON
        // parsing, in milliseconds.
        long start = System.currentTimeMillis();
        JSONObject json = call(context, "scan_in_out", sessionsRequest(deviceId, eventId).put("room_id", roomId)
                .put("direction", scanDirection).put("badge_id", badgeId).put("timestamp", scanTimestamp)
                .put("attendee_info", attendeeInfo).put("update_scan", updateScan).put("fields", fields));
        long responseTime = System.currentTimeMillis() - start;
        JSONObject room = json.optJSONObject("room");
        JSONObject session = json.optJSONObject("session");
        JSONObject attendee = json.optJSONObject("attendee");
        // With no attendee object in the reply, one is built from the top-level error code and
        // text so the badge error fields are still set; getInt throws here if error_code is also
        // missing.
        if (attendee == null) {
            attendee = new JSONObject().put("badge_error_code", json.getInt("error_code"))
                    .put("badge_error_text", json.optString("error_text"));
        }
        JSONObject original = attendee.optJSONObject("original");
        JSONObject updated = attendee.optJSONObject("updated");
        JSONObject temperature = attendee.optJSONObject("temperature");
        JSONObject badgeFields = attendee.optJSONObject("badge_fields");
        // Each optional block (original scan, updated scan, temperature) sets a presence flag and
        // falls back to 0, false or empty strings when missing; inside a block that is present,
        // every key is required and getInt, getString or getBoolean throws if one is absent.
        RocAttendee rocAttendee = new RocAttendee(attendee.optInt("badge_error_code"),
                attendee.optString("badge_error_text"), attendee.optString("picture_url"),
                attendee.optString("scan_code", badgeId),
                badgeFields == null ? new HashMap<String, String>() : toMap(badgeFields),
                original != null, original == null ? 0 : original.getInt("room_id"),
                original == null ? "" : original.getString("room_name"),
                original == null ? "" : original.getString("direction"),
                original == null ? "" : original.getString("time"),
                updated != null, updated == null ? 0 : updated.getInt("room_id"),
                updated == null ? "" : updated.getString("room_name"),
                updated == null ? "" : updated.getString("direction"),
                updated == null ? "" : updated.getString("time"),
                temperature != null, temperature != null && temperature.getBoolean("result"),
                temperature == null ? 0 : temperature.getInt("reading"),
                temperature == null ? "" : temperature.getString("time"));
        // A missing room falls back to a Room with the requested id, an empty name and zero
        // capacities; a missing session gives null.
        ScanInOutResponse response = new ScanInOutResponse(
                new FeError(json.getInt("error_code"), json.optString("error_text")),
                room == null ? new Room(roomId, "", 0, 0) : toRoom(room),
                json.optBoolean("session_valid"),
                session == null ? null : new Session(session.getString("title"), session.getString("start"),
                        session.getString("end")),
                rocAttendee);
        response.setApiResponseTime(responseTime);
        return response;
    }

    public static RoomAttendeesResponse getAttendeesInRoom(Context context, String deviceId, int eventId, int roomId)
            throws IOException, ServerAccessException, JSONException {
        JSONObject json = call(context, "room_attendees", sessionsRequest(deviceId, eventId).put("room_id", roomId));
        JSONArray attendees = json.getJSONArray("attendees");
        List<RoomAttendee> result = new ArrayList<RoomAttendee>();
        for (int i = 0; i < attendees.length(); i++) {
            result.add(new RoomAttendee(attendees.getJSONObject(i).getString("badge_id"),
                    attendees.getJSONObject(i).getString("scan_time")));
        }
        // error_code is required through getInt, while error_text falls back to an empty string.
        return new RoomAttendeesResponse(json.getInt("error_code"), json.optString("error_text"), result);
    }

    /**
     * Resets the room's occupancy, which checks everyone out of it.
     */
    public static FeError clearRoom(Context context, String deviceId, int eventId, int roomId)
            throws IOException, ServerAccessException, JSONException {
        JSONObject json = call(context, "clear_room", sessionsRequest(deviceId, eventId).put("room_id", roomId));
        return new FeError(json.getInt("error_code"), json.optString("error_text"));
    }

    /**
     * The reply's sync time is in seconds.
     */
    public static LinkTemperatureRecordingResponse tagTemperatureRecording(Context context, String deviceId,
            int eventId, TemperatureRecording recording) throws IOException, ServerAccessException, JSONException {
        JSONObject json = call(context, "temperature", sessionsRequest(deviceId, eventId)
                .put("badge_id", recording.getBadgeId())
                .put("first_name", recording.getFirstName())
                .put("last_name", recording.getLastName())
                .put("timestamp", recording.getTimestamp())
                .put("result", recording.getTemperatureCheckResult())
                .put("reading", (double) recording.getTemperatureCheckReading()));
        // sync_time, total, pass and fail are all required integers; a missing one throws
        // JSONException.
        return new LinkTemperatureRecordingResponse(new FeError(json.getInt("error_code"), json.optString("error_text")),
                json.getInt("sync_time"), json.getInt("total"), json.getInt("pass"), json.getInt("fail"));
    }

    /**
     * Base body for show-level endpoints; callers add their own keys to the returned object.
     */
    private static JSONObject request(String deviceId, String token) throws JSONException {
        return new JSONObject().put("device_id", deviceId).put("token", token);
    }

    /**
     * Base body for the sessions endpoints, which name the show by its numeric event id instead of
     * the token.
     */
    private static JSONObject sessionsRequest(String deviceId, int eventId) throws JSONException {
        return new JSONObject().put("device_id", deviceId).put("event_id", eventId);
    }

    private static JSONObject call(Context context, String endpoint, JSONObject body)
            throws IOException, ServerAccessException, JSONException {
        // Reads the whole reply and decodes it as UTF-8; a body that is not JSON surfaces as
        // JSONException.
        return new JSONObject(new String(readBytes(post(context, endpoint, body)), "UTF-8"));
    }

    private static HttpURLConnection post(Context context, String endpoint, JSONObject body)
            throws IOException, ServerAccessException {
        // The endpoint name is appended to the base URL as is, with no separator added between
        // them.
        URL url = new URL(context.getString(R.string.server_base_url) + endpoint);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        connection.setReadTimeout(READ_TIMEOUT_MILLIS);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // The body length is known in advance, so fixed-length streaming sends it unbuffered with
        // a Content-Length header.
        byte[] data = body.toString().getBytes("UTF-8");
        connection.setFixedLengthStreamingMode(data.length);
        OutputStream out = connection.getOutputStream();
        try {
            out.write(data);
        } finally {
            out.close();
        }
        // getResponseCode blocks until the status line arrives, so connect and read timeouts for
        // the request can surface here.
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            String message = null;
            // getErrorStream can return null, e.g. when there is no error body; the exception then
            // carries a null message.
            InputStream error = connection.getErrorStream();
            if (error != null) {
                try {
                    // The message is taken from the JSON message field; a body that is not JSON,
                    // or one without that field, leaves it null.
                    message = new JSONObject(new String(readAll(error), "UTF-8")).optString("message", null);
                } catch (JSONException e) {
                    message = null;
                } finally {
                    IOUtils.close(error);
                }
            }
            // The caller never receives the connection on this path, so it is disconnected before
            // the throw.
            connection.disconnect();
            throw new ServerAccessException(status, message);
        }
        // On 200 the connection is still open, and the caller must read and disconnect it, as
        // readBytes and importDataBase do.
        return connection;
    }

    private static byte[] readBytes(HttpURLConnection connection) throws IOException {
        InputStream in = null;
        try {
            in = connection.getInputStream();
            return readAll(in);
        } finally {
            IOUtils.close(in);
            // Disconnects once the body is read, so the connection cannot be used again after this
            // call.
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IOUtils.copy(in, out);
        return out.toByteArray();
    }

    private static byte[] readFile(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            return readAll(in);
        } finally {
            IOUtils.close(in);
        }
    }

    private static void writeFile(File file, byte[] data) throws IOException {
        // mkdirs creates any missing parent folders; its result is not checked, and a folder that
        // cannot be made shows up as FileNotFoundException from the stream.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    private static JSONObject fileJson(String path, String name) throws IOException, JSONException {
        // Each file is embedded whole as Base64 without line breaks, next to the name it is sent
        // under.
        return new JSONObject().put("name", name).put("data", Base64.encodeToString(readFile(path), Base64.NO_WRAP));
    }

    private static ETApplication.BitmapHelper localImage(Context context, String fileName) {
        Bitmap bitmap = IOUtils.findEventImageOnFileSystem(context, fileName);
        // A cached copy has no URL, so the helper's second value is null here, while fetchImage
        // passes the reply's url.
        return bitmap == null ? null : new ETApplication.BitmapHelper(bitmap, null);
    }

    private static ETApplication.BitmapHelper fetchImage(Context context, JSONObject body, String cacheName)
            throws IOException, ServerAccessException, JSONException {
        JSONObject json = call(context, "image", body);
        // The image comes Base64-encoded inside the JSON reply and is written to the cache before
        // decoding, so the cache holds the server's bytes even when decoding gives null.
        byte[] image = Base64.decode(json.getString("image"), Base64.DEFAULT);
        writeFile(new File(new File(IOUtils.getAppDirectory(context), IMAGES_DIR), cacheName), image);
        return new ETApplication.BitmapHelper(BitmapFactory.decodeByteArray(image, 0, image.length),
                json.optString("url", null));
    }

    private static JSONObject toJson(Tag tag, List<TagValue> values) throws JSONException {
        JSONArray json = new JSONArray();
        for (TagValue value : values) {
            // Values carry local id, server id, type, text and comment; the tag adds its own ids,
            // type, name and report type.
            json.put(new JSONObject().put("id", value.getId()).put("server_id", value.getServerId())
                    .put("type", value.getType()).put("value", value.getValue()).put("comment", value.getComment()));
        }
        return new JSONObject().put("id", tag.getId()).put("server_id", tag.getServerId()).put("type", tag.getType())
                .put("name", tag.getName()).put("report_type", tag.getReportType()).put("values", json);
    }

    private static Map<String, String> toMap(JSONObject json) throws JSONException {
        Map<String, String> map = new HashMap<String, String>();
        // keys() yields each name once, so the map gets one entry per field of the object.
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.getString(key));
        }
        return map;
    }

    private static Room toRoom(JSONObject json) throws JSONException {
        Room room = new Room(json.getInt("room_id"), json.getString("name"), json.getInt("max_capacity"),
                json.getInt("current_capacity"));
        // last_reset is optional and becomes an empty string when missing.
        room.setLastCapacityResetTime(json.optString("last_reset"));
        return room;
    }

    private static Event toEvent(JSONObject json) throws JSONException {
        Event event = new Event(json.getString("token"), json.getString("key"), json.getString("name"),
                json.getInt("event_id"), new Date(json.getLong("start_date")), new Date(json.getLong("end_date")));
        // db_version and reload_image are required; without either, this event, and with it the
        // whole events list, fails to parse.
        event.setDbVersion(json.getInt("db_version"));
        event.setReloadImage(json.getBoolean("reload_image"));
        // A missing nickname leaves the field null rather than an empty string.
        event.setDeviceNickname(json.optString("nickname", null));
        return event;
    }
}
