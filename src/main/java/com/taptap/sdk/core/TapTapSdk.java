/*
 * Public entry point that starts the SDK and sets its language. The three init overloads funnel
 * into one. The two-argument form passes an empty SdkOptions array. The SdkOptions vararg form
 * turns each option into its toString text. The String[] form copies every field of
 * TapTapSdkOptions into an InitConfig builder, hands the config and the option list to Bootstrap,
 * and starts it. setPreferredLanguage writes only the language code to LanguageSettings and does
 * not depend on init.
 */
package com.taptap.sdk.core;

import android.content.Context;

import androidx.annotation.Keep;

import com.taptap.sdk.initializer.api.model.Language;

import options.SdkOptions;

import initconfig.InitConfig;

import java.util.ArrayList;
import java.util.Collection;

import kotlin.jvm.internal.Intrinsics;

import localization.LanguageSettings;

import log.Logger;

import kotlin.collections.ArraysKt;

import startup.Bootstrap;

@Keep
public final class TapTapSdk {
    public static final TapTapSdk INSTANCE;
    private TapTapSdk(){

    }


    /**
     * 初始化 TapTap SDK
     * @param context Context
     * @param sdkOptions TapTapSdkOptions
     */
    public static final void init(Context context,TapTapSdkOptions sdkOptions)  {
        Intrinsics.checkNotNullParameter(context,"context");
        Intrinsics.checkNotNullParameter(sdkOptions,"sdkOptions");
        // This routes through the SdkOptions vararg overload, which reaches the String[] overload
        // with an empty option list.
        init(context, sdkOptions,new SdkOptions[0]);
    }

    /**
     * 初始化 TapTap SDK
     * @param context Context
     * @param sdkOptions TapTapSdkOptions
     * @param options String[]
     */
    public static final void init(Context context,TapTapSdkOptions sdkOptions,String[] options){
        Intrinsics.checkNotNullParameter(context,"context");
        Intrinsics.checkNotNullParameter(sdkOptions,"sdkOptions");
       Intrinsics.checkNotNullParameter(options,"options");
        // Any exception from reading the options, building the InitConfig or starting Bootstrap is
        // logged and swallowed, so init returns normally even when startup failed; the null checks
        // above sit outside the try and still throw to the caller.
        try {
            Bootstrap.Companion.initialize((new InitConfig.Builder(context)).clientId(sdkOptions.getClientId()).clientToken(sdkOptions.getClientToken()).region(sdkOptions.getRegion()).channel(sdkOptions.getChannel()).autoIAPEventEnabled(sdkOptions.getAutoIAPEventEnabled()).overrideBuiltInParameters(sdkOptions.getOverrideBuiltInParameters()).gameVersion(sdkOptions.getGameVersion()).enableLog(sdkOptions.getEnableLog()).properties(sdkOptions.getProperties()).language(Language.Companion.fromCode(sdkOptions.getPreferredLanguage().getLanguage())).oaidCert(sdkOptions.getOaidCert()).build(), ArraysKt.toList(options)).start();
        } catch (Exception ex) {
            // Only the exception is passed; tag and message stay at their defaults.
            Logger.error(null, null, ex);
        }
    }

    /**
     * 初始化 TapTap SDK
     * @param context Context
     * @param sdkOptions TapTapSdkOptions
     * @param options Vararg SdkOptions
     */
    public static final void init(Context context,TapTapSdkOptions sdkOptions,SdkOptions... options){
        Intrinsics.checkNotNullParameter(context,"context");
        Intrinsics.checkNotNullParameter(sdkOptions, "sdkOptions");
        Intrinsics.checkNotNullParameter(options, "options");
        Collection<CharSequence> varargToStrings = new ArrayList(options.length);
        int index = 0;
        for(int count = options.length; index < count; ++index) {
            SdkOptions sdkOption = options[index];
            // A null element throws here, outside any try, so the caller sees it; for example, two
            // options become a two-element String array of their toString values.
            varargToStrings.add(sdkOption.toString());
        }

        init(context, sdkOptions, varargToStrings.toArray(new String[0]));
    }

    /**
     * 设置 SDK 使用的首选语言
     *
     * @param language TapTapLanguage
     */
    public static final void setPreferredLanguage(TapTapLanguage language) {
        Intrinsics.checkNotNullParameter(language, "language");
        LanguageSettings.Companion.setLanguage(language.getLanguage());
    }

    static {
       INSTANCE = new TapTapSdk();
    }
}
