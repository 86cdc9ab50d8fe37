package com.mf.mpos.pub;

import android.os.Handler;
import android.os.Message;

import com.dorvafen.message.CommandResponse;
import com.dorvafen.message.MessageComm;

/**
 * Waits up to 30 s for the reply to the last request and hands it to the handler (what = command
 * id, obj = the response).
 */
public class ResponseWaiter implements Runnable {
    private final Handler handler;

    public ResponseWaiter(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        MessageComm.receiveAsync(30 * 1000, new MessageComm.RecvCallback() {
            @Override
            public void onResult(CommandResponse response) {
                Message msg = new Message();
                msg.what = response.getCmdId();
                msg.obj = response;
                handler.sendMessage(msg);
            }
        });
    }
}
