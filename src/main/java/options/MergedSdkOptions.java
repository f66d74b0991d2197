/*
 * Immutable holder for SDK setup options, with data-class style equals, hashCode and toString over
 * all fourteen fields. The masked constructor applies defaults: each bit from 8 up to 8192
 * replaces one optional argument with null, false or Language.AUTO. clientId, clientToken and
 * region are always taken as given. Only clientId, clientToken and preferredLanguage are checked
 * for null.
 */
package options;

import com.taptap.sdk.initializer.api.model.Language;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public final class MergedSdkOptions {
    private final String clientId;
    private final String clientToken;
    /**
     * Stored as given; no range is checked.
     */
    private final int region;
    private final String channel;
    private final String gameVersion;
    private final boolean autoIAPEventEnabled;
    private final boolean overrideBuiltInParameters;
    /**
     * Held by reference and returned as is by getProperties; may be null.
     */
    private final JSONObject properties;
    private final String oaidCert;
    private final boolean enableLog;
    @NotNull
    private final Language preferredLanguage;
    private final boolean useAgeRange;
    private final boolean showSwitchAccount;
    private final boolean enableToast;

    /**
     * The null checks run before any assignment, so a null clientId, clientToken or
     * preferredLanguage throws and no object is built. Other reference fields may be null.
     */
    public MergedSdkOptions(String clientId, String clientToken, int region, String channel, String gameVersion, boolean autoIAPEventEnabled, boolean overrideBuiltInParameters, JSONObject properties, String oaidCert, boolean enableLog, @NotNull Language preferredLanguage, boolean useAgeRange, boolean showSwitchAccount, boolean enableToast) {
        Intrinsics.checkNotNullParameter(clientId, "clientId");
        Intrinsics.checkNotNullParameter(clientToken, "clientToken");
        Intrinsics.checkNotNullParameter(preferredLanguage, "preferredLanguage");
        this.clientId = clientId;
        this.clientToken = clientToken;
        this.region = region;
        this.channel = channel;
        this.gameVersion = gameVersion;
        this.autoIAPEventEnabled = autoIAPEventEnabled;
        this.overrideBuiltInParameters = overrideBuiltInParameters;
        this.properties = properties;
        this.oaidCert = oaidCert;
        this.enableLog = enableLog;
        this.preferredLanguage = preferredLanguage;
        this.useAgeRange = useAgeRange;
        this.showSwitchAccount = showSwitchAccount;
        this.enableToast = enableToast;
    }
    /**
     * Each set mask bit discards the matching argument: 8 channel, 16 gameVersion, 32
     * autoIAPEventEnabled, 64 overrideBuiltInParameters, 128 properties, 256 oaidCert, 512
     * enableLog, 1024 preferredLanguage, 2048 useAgeRange, 4096 showSwitchAccount, 8192
     * enableToast. Bits 1, 2 and 4 are not checked, and marker is not read. For example, mask 1032
     * (8 + 1024) gives a null channel and Language.AUTO and keeps the rest.
     */
    public MergedSdkOptions(String clientId, String clientToken, int region, String channel, String gameVersion, boolean autoIAPEventEnabled, boolean overrideBuiltInParameters, JSONObject properties, String oaidCert, boolean enableLog, Language preferredLanguage, boolean useAgeRange, boolean showSwitchAccount, boolean enableToast, int mask, DefaultConstructorMarker marker) {
        this(clientId, clientToken, region, (mask & 8) != 0 ? null : channel, (mask & 16) != 0 ? null : gameVersion, (mask & 32) != 0 ? false : autoIAPEventEnabled, (mask & 64) != 0 ? false : overrideBuiltInParameters, (mask & 128) != 0 ? null : properties, (mask & 256) != 0 ? null : oaidCert, (mask & 512) != 0 ? false : enableLog, (mask & 1024) != 0 ? Language.AUTO : preferredLanguage, (mask & 2048) != 0 ? false : useAgeRange, (mask & 4096) != 0 ? false : showSwitchAccount, (mask & 8192) != 0 ? false : enableToast);
    }

    public final boolean isAutoIAPEventEnabled() {
        return autoIAPEventEnabled;
    }

    public final String getChannel() {
        return channel;
    }

    public final String getClientId() {
        return clientId;
    }

    public final String getClientToken() {
        return clientToken;
    }

    public final String getGameVersion() {
        return gameVersion;
    }

    /**
     * Compares field by field and returns at the first difference. properties uses
     * JSONObject.equals, which org.json does not override, so two separate JSONObject instances
     * with the same content make the options unequal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof MergedSdkOptions)) {
            return false;
        } else {
            MergedSdkOptions that = (MergedSdkOptions)other;
            if (!Intrinsics.areEqual(clientId, that.clientId)) {
                return false;
            } else if (!Intrinsics.areEqual(clientToken, that.clientToken)) {
                return false;
            } else if (region != that.region) {
                return false;
            } else if (!Intrinsics.areEqual(channel, that.channel)) {
                return false;
            } else if (!Intrinsics.areEqual(gameVersion, that.gameVersion)) {
                return false;
            } else if (autoIAPEventEnabled != that.autoIAPEventEnabled) {
                return false;
            } else if (overrideBuiltInParameters != that.overrideBuiltInParameters) {
                return false;
            } else if (!Intrinsics.areEqual(properties, that.properties)) {
                return false;
            } else if (!Intrinsics.areEqual(oaidCert, that.oaidCert)) {
                return false;
            } else if (enableLog != that.enableLog) {
                return false;
            } else if (preferredLanguage != that.preferredLanguage) {
                return false;
            } else if (useAgeRange != that.useAgeRange) {
                return false;
            } else if (showSwitchAccount != that.showSwitchAccount) {
                return false;
            } else {
                return enableToast == that.enableToast;
            }
        }
    }

    public final boolean isOverrideBuiltInParameters() {
        return overrideBuiltInParameters;
    }

    public final Language getPreferredLanguage() {
        return preferredLanguage;
    }

    public final JSONObject getProperties() {
        return properties;
    }

    /**
     * Data-class hash. It starts from clientId; for each later field in declaration order it
     * multiplies by 31 and adds that field's hash, using 0 for null and 1 or 0 for booleans. Int
     * overflow wraps. For example, two options that differ only in enableToast hash exactly 1
     * apart, because that flag is added last.
     */
    @Override
    public int hashCode() {
        int result = clientId.hashCode();
        result = result * 31 + clientToken.hashCode();
        result = result * 31 + region;
        result = result * 31;
        String text = channel;
        int flag;
        result += text == null ? 0 : text.hashCode();
        result *= 31;
        text = gameVersion;
        result += text == null ? 0 : text.hashCode();
        result *= 31;
        flag = autoIAPEventEnabled ? 1 : 0;

        result += flag;
        result *= 31;
        flag = overrideBuiltInParameters ? 1 : 0;

        result = (result + flag) * 31;
        JSONObject props = properties;
        // JSONObject keeps Object's identity hash, which matches the identity comparison in
        // equals.
        result += props == null ? 0 : props.hashCode();
        result *= 31;
        String cert = oaidCert;
        result += cert != null ? cert.hashCode() : 0;
        result *= 31;
        flag = enableLog ? 1 : 0;

        result = (result + flag) * 31 + preferredLanguage.hashCode();
        result *= 31;
        flag = useAgeRange ? 1 : 0;

        result += flag;
        result *= 31;
        flag = showSwitchAccount ? 1 : 0;

        result = (result + flag) * 31;
        flag = enableToast ? 1 : 0;

        return result + flag;
    }

    public final int getRegion() {
        return region;
    }

    public final boolean isShowSwitchAccount() {
        return showSwitchAccount;
    }

    public final boolean isUseAgeRange() {
        return useAgeRange;
    }

    @NotNull
    @Override
    public String toString() {
        // The prefix is TapTapSdkOptions rather than this class's name. properties prints through
        // JSONObject.toString.
        return "TapTapSdkOptions(clientId=" + clientId + ", clientToken=" + clientToken + ", region=" + region + ", channel=" + channel + ", gameVersion=" + gameVersion + ", autoIAPEventEnabled=" + autoIAPEventEnabled + ", overrideBuiltInParameters=" + overrideBuiltInParameters + ", properties=" + properties + ", oaidCert=" + oaidCert + ", enableLog=" + enableLog + ", preferredLanguage=" + preferredLanguage + ", useAgeRange=" + useAgeRange + ", showSwitchAccount=" + showSwitchAccount + ", enableToast=" + enableToast + ')';
    }
}
