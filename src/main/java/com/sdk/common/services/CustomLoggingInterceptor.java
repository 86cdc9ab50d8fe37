/*
 * Logs each HTTP exchange as a text summary in a per-day file under TERMINAL.POS in external
 * storage. The summary holds times, URL, method, body sizes in bytes and status code, or a stack
 * trace if the call fails. The text is built in memory and written in a finally block, so failed
 * exchanges are logged as well. The body contents themselves are never written.
 */
package com.sdk.common.services;

import com.torrovik.common.utils.FilesUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSource;

public final class CustomLoggingInterceptor implements Interceptor {

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        // createWriter returns null if the file can't be opened. The write and close below then
        // fail inside their own catch blocks, so logging never stops the request.
        BufferedWriter writer = createWriter();
        Response response = null;

        try {
            Request request = chain.request();

            // The request body is copied into a buffer only to report its size.
            Buffer copyRequest = new Buffer();
            if (request.body() != null)
                request.body().writeTo(copyRequest);

            stringBuilder.append("=== SERVER EXCHANGE START ==============================\n");
            SimpleDateFormat dataFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            stringBuilder.append(String.format("%1$s REQUEST: ----> START \n", dataFormat.format(new Date())));
            stringBuilder.append(String.format("                    Address: %1$s \n", request.url().toString()));
            stringBuilder.append(String.format("                    Method: %1$s \n", request.method()));
            stringBuilder.append(String.format("                    Body: %1$d bytes \n", copyRequest.size()));
            stringBuilder.append("                    REQUEST: ----> END\n");
            stringBuilder.append("-------------------------------------------------------\n");

            try {
                // On failure the stack trace goes into the summary and the exception is rethrown
                // to the caller. The finally block still writes the partial log.
                response = chain.proceed(request);
            } catch (Exception ex) {
                StringWriter errorStringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(errorStringWriter);
                ex.printStackTrace(printWriter);
                printWriter.flush();
                stringBuilder.append(errorStringWriter.toString());
                throw ex;
            }

            Buffer copyBuffer = null;

            // For non-GET calls the whole response body is loaded and cloned, so the size can be
            // measured while the original stays readable downstream. GET responses are always
            // reported as 0 bytes.
            if (!request.method().equals("GET")) {
                BufferedSource source = response.body().source();
                source.request(Long.MAX_VALUE); // Buffer the entire body.
                Buffer buffer = source.buffer();
                copyBuffer = buffer.clone();
            } else {
                copyBuffer = new Buffer();
            }

            stringBuilder.append(String.format("%1$s RESPONSE: <---- START \n", dataFormat.format(new Date())));
            stringBuilder.append(String.format("                    Address: %1$s \n", request.url().toString()));
            stringBuilder.append(String.format("                    Body: %1$d bytes \n", copyBuffer.size()));
            stringBuilder.append(String.format("                    Http code: %1$d\n", response.code()));
            stringBuilder.append("                    RESPONSE: <---- END\n");
            stringBuilder.append("=== SERVER EXCHANGE END ================================\n");
        } finally {
            try {
                writer.write(stringBuilder.toString());
                writer.flush();
            } catch (Exception ignored){
            } finally {
                try {
                    writer.close();
                } catch (Exception ignored) {}
            }
        }

        return response;
    }

    /**
     * Creates the log directory and a file named from today's date in month.day.year form plus
     * ".log". It opens that file in append mode, so every exchange of the day goes to the same
     * file. It returns null if any step throws.
     */
    private BufferedWriter createWriter(){
        File logDir;
        File logFile;
        try {
            SimpleDateFormat dataFormat = new SimpleDateFormat("MM.dd.yyyy");
            logDir = new File(FilesUtils.getExternalStorageDirectory(), "TERMINAL.POS");
            if (!logDir.exists())
                logDir.mkdirs();
            logFile = new File(logDir, dataFormat.format(new Date()) + ".log");
            if (!logFile.exists()) {
                try {
                    logFile.createNewFile();
                    logFile.setWritable(true);
                } catch (Exception ex) {
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        try {
            return new BufferedWriter(new FileWriter(logFile, true));
        } catch (Exception ex) {
            return null;
        }
    }
}
