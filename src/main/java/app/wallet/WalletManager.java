/*
 * Keeps one shared wallet state: API client, account credentials, a weak context and caches of
 * seasons and profiles rebuilt from the server. refresh checks that api, accountId, userId,
 * accountKey and context are all set, stores the listener and starts loadAccount. loadAccount GETs
 * the account, rebuilds the season maps, attaches each movement and order to its season, replaces
 * the profiles and posts a LoadResult to the listener on the main looper. sendOrder and uploadFile
 * POST through the same client and pass their responses straight to the caller's callback.
 */
package app.wallet;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import app.call.audio.ApiException;
import app.call.audio.AppController;
import app.call.audio.JsonResponseCallback;
import app.util.ChatNotification;
import app.util.Logger2;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalletManager {
    /**
     * Created lazily by getInstance with no locking.
     */
    public static WalletManager instance;

    public ApiClient api;
    public String accountId;
    public String userId;
    public String accountKey;

    public WeakReference<Context> context;

    public Map<String, Season> seasonsById = new HashMap<>();
    /**
     * Keyed by each season's source field, not its name; each list keeps seasons in response
     * order.
     */
    public Map<String, List<Season>> seasonsByName = new HashMap<>();

    public List<Profile> profiles = new ArrayList<>();

    public Listener listener;

    public static WalletManager getInstance() {
        if (instance == null) instance = new WalletManager();
        return instance;
    }

    public Season findSeason(String seasonId) {
        if (seasonsById == null) return null;
        return seasonsById.get(seasonId);
    }

    /**
     * currency must not be null, since switching on a null String throws NullPointerException.
     * Amounts are in hundredths, and grouping and decimal symbols come from the default locale
     * because DecimalFormat is built without one.
     */
    public static String formatMoney(String currency, int amount, boolean showSymbol) {
        switch (currency) {
            case "R$C":
                // Always two decimals: 123456 becomes 1234.56, shown as "R$ 1,234.56" with the
                // symbol in an English-style locale.
                String converted = new DecimalFormat("#,###,##0.00").format(amount / 100.0);
                return String.format(Locale.ENGLISH, "%s%s",
                        showSymbol ? "R$ " : "",
                        converted == null ? String.valueOf(amount) : converted);
            default:
                // Trailing zero decimals are dropped and no integer digit is forced: 150000 gives
                // "1,500 pts" and 5 gives ".05 pts".
                String formatted = new DecimalFormat("#,###,###.##").format(amount / 100.0);
                return String.format(Locale.ENGLISH, "%s%s",
                        formatted == null ? String.valueOf(amount / 100.0) : formatted,
                        showSymbol ? " pts" : "");
        }
    }

    /**
     * Returns silently, without calling the listener, if any prerequisite is missing.
     */
    public void refresh(Listener listener) {
        if (api == null) return;
        if (accountId == null) return;
        if (userId == null) return;
        if (accountKey == null) return;
        if (context == null) return;

        // Kept in a field so both callbacks report to the listener of the latest refresh.
        this.listener = listener;

        loadAccount();
    }

    public final void loadAccount() {
        JsonResponseCallback callback = new JsonResponseCallback() {
            @Override
            public void onError(ApiException exception, Object response, ChatNotification.NotificationType id) {
                try {
                    Log.e("WALLETLOG", "loadAccount error: " + exception.message);
                    Log.e("WALLETLOG", "loadAccount response: " + response.toString());
                } catch (Exception ignore) {
                }
                // Stays 0 when the exception or its code is unavailable, and 0 counts as a network
                // error.
                int errorCode = 0;
                try {
                    errorCode = exception.code;
                } catch (Exception ignore) {
                }
                // A 404 gives FAILED; a 503 or a missing code gives NETWORK_ERROR.
                final boolean isNetworkError = errorCode == 0 || errorCode >= 500;
                // If the context has been collected, no result is delivered at all.
                Context ctx = context.get();
                if (ctx != null && listener != null) {
                    new Handler(ctx.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The listener is checked again because it may have been replaced or
                            // cleared before this runs.
                            if (listener != null) listener.onLoadResult(isNetworkError ? LoadResult.NETWORK_ERROR : LoadResult.FAILED);
                        }
                    });
                }
            }

            @Override
            public void onSuccess(Object data, ChatNotification.NotificationType id) throws JSONException {
                JSONObject body = ((JSONObject) data).optJSONObject("body");
                try {
                    Logger2.log("WALLETLOG", "loadAccount response: " + body.toString());
                }catch(Exception e){}
                // The body must hold data with seasons, movements, orders and documents arrays; a
                // missing one leaves null here and a NullPointerException follows.
                JSONObject account = body.optJSONObject("data");
                JSONObject balanceRootObject = account.optJSONObject("balance");
                JSONArray movementsArray = account.optJSONArray("movements");
                JSONArray pendingArray = account.optJSONArray("orders");
                JSONArray seasonsArray = account.optJSONArray("seasons");
                JSONArray docsArray = account.optJSONArray("documents");
                // Seasons are rebuilt from scratch, so their movement and order lists start empty
                // and a refresh never duplicates entries.
                seasonsById.clear();
                seasonsByName.clear();
                for (int i = 0; i < seasonsArray.length(); i++) {
                    Season season = new Season(seasonsArray.getJSONObject(i));
                    // A repeated _id overwrites the earlier season here, while both stay in the
                    // source list.
                    seasonsById.put(season.getId(), season);
                    if (seasonsByName.containsKey(season.source)) {
                        seasonsByName.get(season.source).add(season);
                    } else {
                        List<Season> seasons = new ArrayList<>();
                        seasons.add(season);
                        seasonsByName.put(season.source, seasons);
                    }
                }
                for (int i = 0; i < movementsArray.length(); i++) {
                    Movement movement = new Movement(movementsArray.getJSONObject(i));
                    Season season = seasonsById.get(movement.seasonId);
                    // Movements and orders whose season_id matches no season are dropped.
                    if (season != null) season.movements.add(movement);
                }
                for (int i = 0; i < pendingArray.length(); i++) {
                    Order pending = new Order(pendingArray.getJSONObject(i));
                    Season season = seasonsById.get(pending.seasonId);
                    if (season != null) season.orders.add(pending);
                }

                profiles.clear();
                for (int i = 0; i < docsArray.length(); i++){
                    Profile profile = new Profile(docsArray.getJSONObject(i));
                    profiles.add(profile);

                }

                Context ctx = context.get();
                if (ctx != null && listener != null) {
                    new Handler(ctx.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) listener.onLoadResult(LoadResult.SUCCESS);
                        }
                    });
                }
            }
        };
        // The token travels in the query string; the tag marks the request for the shared
        // callback.
        String path = "/ledger/account/" + accountId + "?mas_token=" + api.token;
        Request.Builder builder = new Request.Builder();
        builder.url(api.baseUrl + path);
        builder.headers(api.headers);
        builder.get();
        builder.tag(ChatNotification.NotificationType.NOTIFICATION_WALLET);
        Request request = builder.build();
        if (AppController.DEBUG) Log.d("WALLETLOG", request.toString());
        api.client.newCall(request).enqueue(callback);
    }

    public enum LoadResult {
        SUCCESS, FAILED, NETWORK_ERROR
    }

    public interface Listener {
        void onLoadResult(LoadResult result);
    }

    /**
     * A currency-conversion period parsed from one entry of the account's seasons array; required
     * fields throw JSONException when absent.
     */
    public class Season {
        public String id;
        public String source;
        public String name;
        public String fromCurrency;
        public String toCurrency;
        public int minFromValue;
        public double currencyConversion;
        public long startAt;
        public long endAt;
        public boolean requiresReceipt;
        public int balance;

        public List<Movement> movements;
        public List<Order> orders;

        public Season(JSONObject jsonObject) throws JSONException {
            id = jsonObject.getString("_id");
            source = jsonObject.getString("source");
            name = jsonObject.getString("name");
            fromCurrency = jsonObject.getString("from_currency");
            toCurrency = jsonObject.getString("to_currency");
            minFromValue = jsonObject.getInt("min_from_value");
            currencyConversion = jsonObject.getDouble("currency_conversion");
            startAt = jsonObject.getLong("start_at");
            endAt = jsonObject.getLong("end_at");
            requiresReceipt = jsonObject.optBoolean("requires_receipt", false);
            movements = new ArrayList<>();
            orders = new ArrayList<>();
            // The balance is read from a key named by the season's own from_currency code,
            // defaulting to 0.
            balance = jsonObject.optInt(fromCurrency, 0);
        }

        public String getId() {
            return id != null ? id : "";
        }

        public String getName() {
            return name != null ? name : "";
        }

        public String formatBalance(boolean showSymbol) {
            return WalletManager.formatMoney(fromCurrency, balance, showSymbol);
        }

        public String formatConverted(boolean showSymbol) {
            // The int cast truncates toward zero: balance 1000 at conversion 2.5 gives 400.
            return WalletManager.formatMoney(toCurrency, (int)(balance/currencyConversion), showSymbol);
        }

        /**
         * False when the balance is 0 or less; while the season has not ended the minimum must
         * also be met, but after endAt any positive balance qualifies unless an order is still
         * open.
         */
        public boolean isAvailable() {
            boolean active = AppController.instance.getServerTime() < endAt;
            boolean minimalReached = balance >= minFromValue;
            if (balance <= 0) return false;
            if (active && !minimalReached) return false;
            // DOC_PENDING, DOC_OK, RECEIPT_PENDING, RECEIPT_OK and PAY_PENDING block; missing or
            // unknown statuses parse as DOC_PENDING and therefore block too.
            for (WalletManager.Order pending : orders) {
                boolean hasPendingOrders;
                switch (pending.status) {
                    case DOC_PENDING: case DOC_OK: case RECEIPT_PENDING:
                    case RECEIPT_OK: case PAY_PENDING:
                        hasPendingOrders = true;
                        break;
                    case DOC_NOT_OK: case RECEIPT_NOT_OK: case PAY_OK:
                    default:
                        hasPendingOrders = false;
                        break;
                }
                if (hasPendingOrders) return false;
            }
            return true;
        }
    }

    public class Entry {
        public String seasonId;
        public int value;
        public long updatedAt;

        /**
         * The season must be present in seasonsById. Zero gets the "- " sign: value -250 in "R$C"
         * formats as "- R$ 2.50".
         */
        public String formatValue(boolean showSign, boolean showSymbol){
            Season season = findSeason(seasonId);
            return String.format("%s%s",
                    showSign ? (value > 0 ? "+ " : "- ") : "",
                    formatMoney(season.fromCurrency, Math.abs(value), showSymbol));
        }
    }

    public class Movement extends Entry {
        public Movement(JSONObject jsonObject) throws JSONException {
            seasonId = jsonObject.getString("season_id");
            value = jsonObject.getInt("value");
            String note = jsonObject.optString("note", "");
            updatedAt = jsonObject.getLong("updated_at");
        }
    }

    public class Order extends Entry {
        public Status status;

        public Order(JSONObject jsonObject) throws JSONException {
            String id = jsonObject.getString("_id");
            seasonId = jsonObject.getString("season_id");
            String docId = jsonObject.optString("document_id", "");
            // The order's value is its from_value, in the season's from-currency.
            value = jsonObject.getInt("from_value");
            String note = jsonObject.optString("note", "");
            updatedAt = jsonObject.getLong("updated_at");
            // Missing or unrecognised statuses become DOC_PENDING.
            status = Status.fromValue(jsonObject.optString("status", ""));
        }
    }

    public class Profile {
        public String id;
        public String fullName;
        public String cpf;
        public long birthDate;
        public String email;
        public String street;
        public String complement;
        public String neighborhood;
        public String city;
        public String state;
        public String country;
        public String zipCode;
        public String url;

        public Profile(JSONObject jsonObject) throws JSONException {
            id = jsonObject.getString("_id");
            // Only _id is required; all other fields fall back to "" or 0.
            fullName = jsonObject.optString("full_name", "");
            cpf = jsonObject.optString("cpf", "");
            birthDate = jsonObject.optLong("birth", 0);
            email = jsonObject.optString("email", "");
            jsonObject.optString("phone", "");
            street = jsonObject.optString("street", "");
            complement = jsonObject.optString("complement", "");
            neighborhood = jsonObject.optString("neighborhood", "");
            city = jsonObject.optString("city", "");
            state = jsonObject.optString("state", "");
            country = jsonObject.optString("country", "");
            zipCode = jsonObject.optString("zipcode", "");
            jsonObject.optString("image_id", "");
            url = jsonObject.optString("url", "");
            Status.fromValue(jsonObject.optString("status", ""));
        }
    }

    public enum Status {
        DOC_PENDING("doc-pending"), DOC_OK("doc-ok"), DOC_NOT_OK("doc-nok"),
        RECEIPT_PENDING("receipt-pending"), RECEIPT_OK("receipt-ok"), RECEIPT_NOT_OK("receipt-nok"),
        PAY_PENDING("batch-pending"), PAY_OK("batch-ok"), PAY_NOT_OK("batch-nok");

        public final String value;

        Status(String value) {
            this.value = value;
        }

        /**
         * Matches wire strings case-insensitively, so "DOC-OK" gives DOC_OK; null or unknown text
         * gives DOC_PENDING.
         */
        public static Status fromValue(String value) {
            if (value != null) {
                for (Status type : Status.values()) {
                    if (type.value.equalsIgnoreCase(value)) {
                        return type;
                    }
                }
            }
            return DOC_PENDING;
        }

        @Override
        public String toString() {
            // Returns the wire string, so concatenation and JSON output show "doc-pending" rather
            // than the constant name.
            return value;
        }
    }

    /**
     * api must already be set, since it is used without a check.
     */
    public void sendOrder(JSONObject body, JsonResponseCallback callback) {
        String path = "/ledger/order/?mas_token=" + api.token;
        try {
            // Writes into the caller's object. Interceptor retries resend the same request, so
            // each retry carries the same req_id.
            body.put("req_id", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString());
        Request.Builder builder = new Request.Builder();
        builder.url(api.baseUrl + path);
        builder.headers(api.headers);
        builder.method("POST", requestBody);
        builder.tag(ChatNotification.NotificationType.NOTIFICATION_QUIZ);
        Request request = builder.build();
        if (AppController.DEBUG) Log.d("WALLETLOG", request.toString() + " - body: " + body.toString());
        api.client.newCall(request).enqueue(callback);
    }

    public void uploadFile(File file, JsonResponseCallback callback) {
        String path = "/ledger/file/?mas_token=" + api.token;
        // A random UUID serves as the multipart boundary.
        MultipartBody.Builder multipart = new MultipartBody.Builder(UUID.randomUUID().toString())
                .setType(MultipartBody.FORM);
        // strip accents and other non-ASCII characters from the file name
        String fileName = Normalizer.normalize(file.getName(), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
        // The part is always labelled image/jpeg whatever the file holds. NFD splits letters like
        // ç into a base letter plus a mark, so "façade.jpg" is sent as "facade.jpg".
        multipart.addFormDataPart("file", fileName, RequestBody.create(MediaType.parse("image/jpeg"), file));
        multipart.addFormDataPart("req_id", String.valueOf(System.currentTimeMillis()));
        MultipartBody requestBody = multipart.build();
        Request.Builder builder = new Request.Builder();
        builder.url(api.baseUrl + path);
        builder.headers(api.headers);
        builder.method("POST", requestBody);
        builder.tag(ChatNotification.NotificationType.NOTIFICATION_QUIZ);
        Request request = builder.build();
        if (AppController.DEBUG) Log.d("WALLETLOG", request.toString() + " - upload file");
        api.client.newCall(request).enqueue(callback);
    }
}
