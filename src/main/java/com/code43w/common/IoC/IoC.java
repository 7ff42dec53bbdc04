package com.code43w.common.IoC;

import android.content.Context;
import android.widget.Toast;

/**
 * Hands out the services that the app shares; for now the one that shows messages to the user.
 */
public class IoC {
    public static MessageService getMessageService(Context context) {
        return new MessageService(context);
    }

    public static class MessageService {
        private final Context context;

        MessageService(Context context) {
            this.context = context;
        }

        public void showWarning(String text) {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        }
    }
}
