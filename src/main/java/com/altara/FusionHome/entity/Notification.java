/*
 * Builds a camera-event notification from one of three sources: a push payload JSON string, a link
 * Uri, or explicit values. Each path normalises the trigger type through verifyType and decides
 * isValid, in the first two cases through isNtfInfoValid once the fields are filled. ntfType
 * records the source: the payload constructor sets NTF_TYPE_GCM, the Uri constructor sets
 * NTF_TYPE_EMAIL, and the explicit constructor takes it as an argument. The object is Parcelable,
 * so the parcel constructor and writeToParcel must keep the same field order.
 */
package com.altara.FusionHome.entity;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification implements Parcelable{
    private static String TAG = "Notification";

    private static final String PARAM_CAM_ID = "cam_id";
    private static final String PARAM_ACCOUNT_ID = "accountId";
    private static final String PARAM_DOMAIN = "domain";
    private static final String PARAM_FILENAME = "name";
    private static final String PARAM_TRIGGER_TYPE = "trigger_type";
    private static final String PARAM_FROM = "from";

    public static final String NFT_PAYLOAD = "payload";
    public static final String TYPE_MOTION = "motion";
    public static final String TYPE_SOUND = "sound";
    public static final String TYPE_OFFLINE = "offline";
    public static final String TYPE_UNKNOWN = "unknown";
    /**
     * Values stored in ntfType.
     */
    public static final int NTF_TYPE_GCM = 0;
    public static final int NTF_TYPE_EMAIL = 1;

    private String accountId;
    private String domain;
    private String camId;
    @Nullable private String filename;
    private String type;
    private int from;
    /**
     * The payload and Uri paths set this true only when accountId, domain and camId are non-null
     * and type is not TYPE_UNKNOWN; the explicit constructor always sets it true.
     */
    private boolean isValid;
    /**
     * Only the Uri constructor derives this, from the host; the other constructors leave it null,
     * and the parcel carries it either way.
     */
    @Nullable private String envir;
    private int ntfType;

    public static final Parcelable.Creator<Notification> CREATOR = new Parcelable.Creator<Notification>() {
        @Override
        public Notification createFromParcel(final Parcel in) {
            return new Notification(in);
        }

        @Override
        public Notification[] newArray(final int size) {
            return new Notification[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them: five strings, then envir, then
     * the two ints and isValid. Reordering either side shifts every later value.
     */
    protected Notification(final Parcel in) {
        this.accountId = in.readString();
        this.domain = in.readString();
        this.camId = in.readString();
        this.filename = in.readString();
        this.type = in.readString();
        this.envir = in.readString();
        this.from = in.readInt();
        this.ntfType = in.readInt();
        // The boolean travels as a byte, 1 or 0, to match writeToParcel.
        this.isValid = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.accountId);
        dest.writeString(this.domain);
        dest.writeString(this.camId);
        dest.writeString(this.filename);
        dest.writeString(this.type);
        dest.writeString(this.envir);
        dest.writeInt(this.from);
        dest.writeInt(this.ntfType);
        dest.writeByte((byte) (this.isValid ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }
	@Nullable
	public String getEnvir() {
		return envir;
	}
    /**
     * trigger_type is required: getString throws JSONException when it is missing, and the whole
     * object then falls into the catch branch as invalid. The other keys are optional and become
     * null, or 0 for from. For example,
     * {"cam_id":"c1","accountId":"a","domain":"d","trigger_type":"Motion"} gives type "motion",
     * from 0 and isValid true.
     */
    public Notification(@NonNull final String gcmPayload) {
        this.ntfType = NTF_TYPE_GCM;

        try {
            JSONObject payload = new JSONObject(gcmPayload);
            this.accountId = payload.has(PARAM_ACCOUNT_ID) ? payload.getString(PARAM_ACCOUNT_ID)  : null;
            this.domain = payload.has(PARAM_DOMAIN) ? payload.getString(PARAM_DOMAIN) : null;
            this.camId = payload.has(PARAM_CAM_ID) ? payload.getString(PARAM_CAM_ID): null;
            this.filename = payload.has(PARAM_FILENAME) ? payload.getString(PARAM_FILENAME) : null;
            this.type = verifyType(payload.getString(PARAM_TRIGGER_TYPE));
            this.from = payload.has(PARAM_FROM) ? payload.getInt(PARAM_FROM) : 0;
            this.envir = null;
            this.isValid = isNtfInfoValid();
        } catch (final JSONException e) {
            Log.e(TAG, "Parse payload JSON throws exception");
            // After a parse failure the ids become empty strings rather than null, so isValid is
            // forced false here instead of being computed.
            this.accountId = "";
            this.domain = "";
            this.camId = "";
            this.filename = null;
            this.type = TYPE_UNKNOWN;
            this.from = 0;
            this.envir = null;
            this.isValid = false;
            e.printStackTrace();
        }

        Log.i(TAG, "Notification (payload)" + " - camId=" + camId +
                ", accountId=" + accountId + ", domain=" + domain +
                ", filename=" + filename + ", type= " + type + ", from= " + from);
    }

    /**
     * The query is taken from the first '?' to the end of the string and parsed on its own, so
     * getQueryParameter reads it whatever comes before it. Values absent from the query become
     * null, and type becomes TYPE_UNKNOWN.
     */
    public Notification(@NonNull final Uri uri) {
        this.ntfType = NTF_TYPE_EMAIL;

        Log.d(TAG, "Notification uri= " + uri.toString());
        this.envir = getNtfEnvir(uri.getHost());

        if (uri.toString().contains("?")) {
            final String uriParamOnly = uri.toString().substring(uri.toString().indexOf("?"));
            final Uri paramUri = Uri.parse(uriParamOnly);

            this.accountId =  paramUri.getQueryParameter(PARAM_ACCOUNT_ID);
            this.camId = paramUri.getQueryParameter(PARAM_CAM_ID);
            this.domain =  paramUri.getQueryParameter(PARAM_DOMAIN);
            this.filename =  paramUri.getQueryParameter(PARAM_FILENAME);
            this.type =  verifyType(paramUri.getQueryParameter(PARAM_TRIGGER_TYPE));
            // A missing or empty from gives 0. Any other value goes through Integer.parseInt,
            // which throws NumberFormatException on non-numeric text, and nothing here catches it.
            if (paramUri.getQueryParameter(PARAM_FROM) == null || paramUri.getQueryParameter(PARAM_FROM).isEmpty()) {
                this.from = 0;
            } else {
                this.from = Integer.parseInt(paramUri.getQueryParameter(PARAM_FROM));
            }
            this.isValid = isNtfInfoValid();

        } else {
            // Without a '?', only isValid and envir are set; the ids and type stay null and from
            // stays 0.
            isValid = false;
        }

        Log.i(TAG, "Notification (uri)" + " - camId=" + camId +
                ", accountId=" + accountId + ", domain=" + domain +
                ", filename=" + filename + ", type= " + type + ", from= " + from);
    }

    /**
     * isValid is set true whatever the arguments hold, but type is still normalised, so "SOUND"
     * becomes "sound" and "foo" becomes "unknown".
     */
    public Notification(@NonNull final String accountId, @NonNull final String domain, @NonNull final String camId,
                        @Nullable final String filename, @NonNull final String type, final int from,
                        @Nullable final String envir, final int ntfType) {
        this.accountId = accountId;
        this.domain = domain;
        this.camId = camId;
        this.filename = filename;
        this.type = verifyType(type);
        this.from = from;
        this.envir = envir;
        this.ntfType = ntfType;
        this.isValid = true;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getDomain() {
        return domain;
    }

    public String getCamId() {
        return camId;
    }

    public String getType() {
        return type;
    }

    public String getFilename() {
        return filename;
    }

    public int getNtfType() {
        return ntfType;
    }

    public boolean isValid() {
        return isValid;
    }

    /**
     * Lowercases the value with the default locale and keeps it only when it is motion, sound or
     * offline; null or any other value gives TYPE_UNKNOWN. The result is never null, which
     * isNtfInfoValid relies on.
     */
    private String verifyType(@Nullable final String type) {
        String validType = TYPE_UNKNOWN;
        if (type != null) {
            switch (type.toLowerCase()) {

                case TYPE_MOTION:
                case TYPE_SOUND:
                case TYPE_OFFLINE:
                    validType = type.toLowerCase();
                    break;
                default:
                    Log.w(TAG, "verifyType - Unknown TYPE");
                    break;
            }
        } else {
            Log.w(TAG, "verifyType, type= " + null);
        }
        return validType;
    }

    /**
     * Checks the substrings in the order -dev, -alpha, -beta, and the first match wins. For
     * example, host "api-alpha.example" gives "#alpha", and a host with none of them gives "".
     */
    private String getNtfEnvir(@NonNull final String host) {
        String envir = "";
        if (host.contains("-dev")) {
            envir = "#dev";
        } else if (host.contains("-alpha")) {
            envir = "#alpha";
        } else if (host.contains("-beta")) {
            envir = "#beta";
        }
        return envir;
    }

    /**
     * Reads the fields directly, so it must run only after the constructor has assigned them.
     */
    private boolean isNtfInfoValid() {
        final boolean isValid;

        if (accountId != null && domain != null && camId != null && !type.equals(TYPE_UNKNOWN)) {
            isValid = true;
        } else {
            isValid = false;
        }

        Log.i(TAG, "isNtfInfoValid = " + isValid);
        return isValid;
    }
}
