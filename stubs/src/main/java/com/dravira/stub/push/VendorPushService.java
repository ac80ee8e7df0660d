// Stands in for the Baidu, Huawei and Xiaomi push services, which no registry serves.
// In memory only, no network: registering issues a random token and remembers it per vendor,
// and deliverNotification/deliverOpened play the vendor's server pushing to the registered app.
package com.dravira.stub.push;

import com.dravira.pushmaster.Model.PushTargetEnum;

import java.util.EnumMap;
import java.util.Map;
import java.util.Random;

public final class VendorPushService {

    /** What the vendor calls back into (PushTargetManager). */
    public interface Listener {
        void onToken(PushTargetEnum vendor, String token, String rawData);

        void onNotification(PushTargetEnum vendor, String json);

        void onOpened(PushTargetEnum vendor, String json);
    }

    private static final Random RANDOM = new Random();
    private static final String ALNUM =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final Map<PushTargetEnum, Listener> listeners =
            new EnumMap<PushTargetEnum, Listener>(PushTargetEnum.class);
    private static final Map<PushTargetEnum, String> tokens =
            new EnumMap<PushTargetEnum, String>(PushTargetEnum.class);
    private static final Map<PushTargetEnum, String> rawData =
            new EnumMap<PushTargetEnum, String>(PushTargetEnum.class);

    private VendorPushService() {
    }

    /**
     * Registers the app with the vendor: issues a fresh token, remembers it and the listener,
     * and hands the token to the listener. Baidu's token is the channel id, and its raw data is
     * {"mUserId":"...","mChannelId":"..."}.
     */
    public static void register(PushTargetEnum vendor, Listener listener) {
        String token;
        String raw;
        switch (vendor) {
            case BAIDUPUSH:
                String userId = digits(18);
                token = digits(19);
                raw = "{\"mUserId\":\"" + userId + "\",\"mChannelId\":\"" + token + "\"}";
                break;
            case HUAWEI:
                token = alnum(64);
                raw = "{\"token\":\"" + token + "\"}";
                break;
            default:
                token = alnum(44);
                raw = "{\"regId\":\"" + token + "\"}";
                break;
        }
        synchronized (VendorPushService.class) {
            listeners.put(vendor, listener);
            tokens.put(vendor, token);
            rawData.put(vendor, raw);
        }
        if (listener != null) {
            listener.onToken(vendor, token, raw);
        }
    }

    /** The last token issued for the vendor, or null if the app has not registered. */
    public static synchronized String getToken(PushTargetEnum vendor) {
        return tokens.get(vendor);
    }

    /** The raw data sent with the last registration for the vendor, or null. */
    public static synchronized String getRawData(PushTargetEnum vendor) {
        return rawData.get(vendor);
    }

    /** Pushes a notification with a JSON payload. Returns false if nobody registered. */
    public static boolean deliverNotification(PushTargetEnum vendor, String json) {
        Listener listener = listenerFor(vendor);
        if (listener == null) {
            return false;
        }
        listener.onNotification(vendor, json);
        return true;
    }

    /** Reports that the user tapped a notification with this JSON payload. */
    public static boolean deliverOpened(PushTargetEnum vendor, String json) {
        Listener listener = listenerFor(vendor);
        if (listener == null) {
            return false;
        }
        listener.onOpened(vendor, json);
        return true;
    }

    private static synchronized Listener listenerFor(PushTargetEnum vendor) {
        return listeners.get(vendor);
    }

    private static synchronized String digits(int length) {
        StringBuilder sb = new StringBuilder(length);
        sb.append((char) ('1' + RANDOM.nextInt(9)));
        while (sb.length() < length) {
            sb.append((char) ('0' + RANDOM.nextInt(10)));
        }
        return sb.toString();
    }

    private static synchronized String alnum(int length) {
        StringBuilder sb = new StringBuilder(length);
        while (sb.length() < length) {
            sb.append(ALNUM.charAt(RANDOM.nextInt(ALNUM.length())));
        }
        return sb.toString();
    }
}
