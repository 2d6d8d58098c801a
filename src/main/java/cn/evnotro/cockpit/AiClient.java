/*
 * Sends JSON POST requests over HTTPS to pair a device using a 12-digit code, then to exchange
 * chat messages using the 64-character hex token that pairing returns. pair and chat check their
 * inputs, delegate to post, and check the one field they read from the JSON reply. Every failure
 * surfaces as a Failure carrying an HTTP status (0 when there is none) and a user-facing message.
 * post publishes its connection in active so that close, called from another thread, can set
 * closed and disconnect the request in flight; once closed is set, every later post fails.
 */
package cn.evnotro.cockpit;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class AiClient {
    private static final String BASE = "https://assistant.example/ai/";
    /**
     * Connection used by the current post call, read by close from another thread; volatile so
     * that thread sees the latest write.
     */
    private volatile HttpsURLConnection active;
    /**
     * One-way flag: only close writes it and nothing resets it, so a closed client cannot be
     * reused.
     */
    private volatile boolean closed;

    String pair(String code, String deviceId) throws Failure {
        if (code == null || !code.matches("[0-9]{12}")) {
            throw new Failure(0, "请输入 12 位连接码");
        }
        // The device id must be 36 characters of lowercase hex and dashes, the length of a UUID
        // string.
        if (deviceId == null || !deviceId.matches("[a-f0-9-]{36}")) {
            throw new Failure(0, "连接信息未准备好");
        }
        try {
            JSONObject body = new JSONObject().put("code", code).put("client_id", deviceId);
            JSONObject result = post("pair", "", body);
            String token = result.optString("token", "");
            // A missing token defaults to an empty string, which fails this pattern and so is
            // reported as a bad reply.
            if (!token.matches("[a-f0-9]{64}")) {
                throw new Failure(0, "连接服务返回异常，请稍后重试");
            }
            return token;
        } catch (Failure error) {
            throw error;
        } catch (Exception ignored) {
            throw new Failure(0, "连接未完成，请检查网络");
        }
    }

    String chat(String token, JSONArray messages) throws Failure {
        // A missing or malformed token is reported with status 401, the same status a server
        // rejection gets, so callers can handle both cases alike.
        if (token == null || !token.matches("[a-f0-9]{64}")) {
            throw new Failure(401, "请先连接语音助手");
        }
        try {
            JSONObject result = post("chat", token, new JSONObject().put("messages", messages));
            String reply = result.optString("reply", "").trim();
            // The reply is trimmed before checking; a blank reply or one over 6000 characters is
            // treated as unusable.
            if (reply.isEmpty() || reply.length() > 6000) {
                throw new Failure(0, "回答暂时不可用，请重试");
            }
            return reply;
        } catch (Failure error) {
            throw error;
        } catch (Exception ignored) {
            throw new Failure(0, "对话未完成，请检查网络后重试");
        }
    }

    private JSONObject post(String action, String token, JSONObject body) throws Failure {
        byte[] payload;
        HttpsURLConnection connection = null;
        try {
            if (closed) throw new Failure(0, "对话已关闭");
            payload = body.toString().getBytes(StandardCharsets.UTF_8);
            // The limit is 48 KiB, or 49152 bytes of UTF-8, checked before any network traffic; at
            // 3 bytes per Chinese character that is about 16k characters.
            if (payload.length > 48 * 1024) throw new Failure(0, "内容过长，请开始新对话");
            URL url = new URL(BASE + action);
            connection = (HttpsURLConnection) url.openConnection();
            active = connection;
            // Re-checked after active is set: if close ran after the first check, it found active
            // null and could not disconnect, so this check catches it.
            if (closed) throw new Failure(0, "对话已关闭");
            // Redirects are not followed, so a 3xx response counts as non-200 and ends in the
            // generic service failure.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(40000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Sends a Content-Length equal to the payload, so exactly payload.length bytes must be
            // written below.
            connection.setFixedLengthStreamingMode(payload.length);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            // pair passes an empty token, so its request carries no Authorization header.
            if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);

            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }

            int status = connection.getResponseCode();
            if (status != 200) {
                if (status == 401) throw new Failure(status, "连接码或设备授权无效，请重新连接");
                if (status == 429) throw new Failure(status, "请求较多，请稍后再试");
                if (status == 503) throw new Failure(status, "对话服务暂未就绪，请稍后再试");
                if (status == 400) throw new Failure(status, "内容暂时无法处理，请缩短后重试");
                throw new Failure(status, "对话服务暂时不可用，请稍后再试");
            }
            String contentType = connection.getContentType();
            // The check is case-insensitive under Locale.ROOT and uses startsWith, so a value like
            // "application/json; charset=utf-8" passes, while a missing header fails.
            if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("application/json")) {
                throw new Failure(0, "对话服务响应异常");
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[2048];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before each write, so a 32768-byte body is accepted and a 32769-byte
                    // body is rejected. The closed check lets close stop a long read between
                    // chunks.
                    if (closed || output.size() + read > 32768) throw new Failure(0, "回答已停止或内容过长");
                    output.write(buffer, 0, read);
                }
            }
            return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        } catch (Failure error) {
            throw error;
        } catch (Exception ignored) {
            throw new Failure(0, "网络连接未完成，请稍后重试");
        } finally {
            // The connection is always released; active is cleared only if it still refers to this
            // connection, so a newer post's connection is left in place.
            if (connection != null) connection.disconnect();
            if (active == connection) active = null;
        }
    }

    void close() {
        // The flag is set before active is read, so a post that publishes its connection after
        // this point sees closed at its second check.
        closed = true;
        HttpsURLConnection current = active;
        if (current != null) current.disconnect();
    }

    static final class Failure extends Exception {
        /**
         * HTTP status for server rejections, or 0 for local, network and parse failures.
         */
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
