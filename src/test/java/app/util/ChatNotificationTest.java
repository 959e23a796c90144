package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChatNotificationTest {

    @Test
    public void mapsWireMediaCodesToMediaTypes() {
        assertEquals(ChatNotification.MediaType.IMAGE, ChatNotification.toMediaType(1));
        assertEquals(ChatNotification.MediaType.DOCUMENT, ChatNotification.toMediaType(5));
        assertEquals(ChatNotification.MediaType.QUESTION, ChatNotification.toMediaType(11));
        // Codes are not one-to-one: 13 maps to IMAGE, as 1 does.
        assertEquals(ChatNotification.MediaType.IMAGE, ChatNotification.toMediaType(13));
        // An unknown code gives NONE rather than throwing.
        assertEquals(ChatNotification.MediaType.NONE, ChatNotification.toMediaType(99));
    }
}
