/*
 * Holds one static credential object per social or payment service and moves those credentials
 * between memory and an app-private preferences store named "TDPKitPrefs". Callers register a
 * credential with setSocialApiKey, which picks the static slot by the object's type code, and the
 * Get accessors return whatever the slot holds, possibly null. TryReadInOrSaveSocialKeys fills
 * each empty slot from stored strings, or, for a filled slot whose bSaveToPersisentStorage flag is
 * true, writes its non-null fields back under fixed keys. Registering before calling
 * TryReadInOrSaveSocialKeys therefore saves the values, and calling it with nothing registered
 * restores values saved earlier. GetWeChatAppId reads the same store directly when the WeChat slot
 * has no id.
 */
package hk.com.belnozo.TDPKit.Social;

import android.content.Context;

import hk.com.belnozo.TDPKit.sso.PaypalSecret;
import hk.com.belnozo.TDPKit.sso.QQConnectSocialSecret;
import hk.com.belnozo.TDPKit.sso.QQConnectWebAppSocialSecret;
import hk.com.belnozo.TDPKit.sso.RenrenSocialSecret;
import hk.com.belnozo.TDPKit.sso.SinaWeiboSocialSecret;
import hk.com.belnozo.TDPKit.sso.SocialSecretBase;
import hk.com.belnozo.TDPKit.sso.TencentWeiboSocialSecret;
import hk.com.belnozo.TDPKit.sso.TwitterSocialSecret;
import hk.com.belnozo.TDPKit.sso.WeChatSocialSecret;
import hk.com.belnozo.TDPKit.util.ObscuredSharedPreferences;

public class CSocialSecretKeeper
{
	/**
	 * Static slots shared by every caller in the process; each stays null until setSocialApiKey
	 * assigns it or TryReadInOrSaveSocialKeys fills it from preferences.
	 */
	private static SinaWeiboSocialSecret mSinaWeiboSocialSecret;
	private static TencentWeiboSocialSecret mTencentWeiboSocialSecret;
	private static QQConnectSocialSecret mQQConnectSocialSecret;
	private static QQConnectWebAppSocialSecret mQQConnectWebAppSocialSecret;
	private static WeChatSocialSecret mWeChatSocialSecret;
	private static RenrenSocialSecret mRenrenSocialSecret;
	private static PaypalSecret mPaypalSecret;
	private static TwitterSocialSecret mTwitterSocialSecret;

	/**
	 * The accessors return the slot as is, so they give null for a service until setSocialApiKey
	 * or TryReadInOrSaveSocialKeys has run for it.
	 */
	public static SinaWeiboSocialSecret GetSinaWeiboSocialSecret() {return mSinaWeiboSocialSecret;}
	public static TencentWeiboSocialSecret GetTencentWeiboSocialSecret() {return mTencentWeiboSocialSecret;}
	public static QQConnectSocialSecret GetQQConnectSocialSecret() {return mQQConnectSocialSecret;}
	public static QQConnectWebAppSocialSecret GetQQConnectWebAppSocialSecret() {return mQQConnectWebAppSocialSecret;}
	public static WeChatSocialSecret GetWeChatSocialSecret() {return mWeChatSocialSecret;}
	/**
	 * Prefers the in-memory WeChat id and falls back to the stored "WeChatAppId" string, so it can
	 * answer before the WeChat slot is filled; it returns null for a null context, a null store,
	 * or no stored value.
	 */
	public static String GetWeChatAppId(Context context)
	{
		// Checked first, so a null context gives null even when the in-memory id is already set.
		if(context == null) return null;

		if(mWeChatSocialSecret != null && mWeChatSocialSecret.AppId != null)
		{
			return mWeChatSocialSecret.AppId;
		}
		else
		{
			// Uses the same store name and mode as TryReadInOrSaveSocialKeys, so a value saved
			// there is seen here; a WeChat object whose AppId is null also reaches this branch
			// even though the slot is not null.
			ObscuredSharedPreferences ASharedPreferences = ObscuredSharedPreferences.getPrefs(context, "TDPKitPrefs", Context.MODE_PRIVATE);
			if(ASharedPreferences != null)
			{
				String W = ASharedPreferences.getString("WeChatAppId", null);
				if(W != null)
				{
					return W;
				}
			}
			return null;
		}
	}
	public static RenrenSocialSecret GetRenrenSocialSecret() {return mRenrenSocialSecret;}
	public static PaypalSecret GetPaypalSecret() {return mPaypalSecret;}
	public static TwitterSocialSecret GetTwitterSocialSecret() {return mTwitterSocialSecret;}

	// Loads each secret from preferences when unset, otherwise saves it if it asks to be persisted.
	public static void TryReadInOrSaveSocialKeys(Context context)
	{
		// A null store makes the whole method return early, leaving every slot unchanged.
		ObscuredSharedPreferences ASharedPreferences = ObscuredSharedPreferences.getPrefs(context, "TDPKitPrefs", Context.MODE_PRIVATE);
		if(ASharedPreferences == null) return;

		// Each service follows one pattern: an empty slot gets a new object with its type code and
		// fields loaded from preferences (null for a key never stored), while a filled slot is
		// written back only when its flag is true. Example: a first call with nothing registered
		// creates every object, so a second call finds all slots filled and writes only those
		// whose flag is true.
		if(mSinaWeiboSocialSecret == null)
		{
			mSinaWeiboSocialSecret = new SinaWeiboSocialSecret();
			// This code must match the one setSocialApiKey tests for the same class; changing one
			// without the other sends objects to the wrong slot or throws at the cast.
			mSinaWeiboSocialSecret.type = 4;
			// Cleared so an object just loaded from storage is not written straight back on a
			// later call.
			mSinaWeiboSocialSecret.bSaveToPersisentStorage = false;
			mSinaWeiboSocialSecret.AppKey = ASharedPreferences.getString("SinaAppKey", null);
			mSinaWeiboSocialSecret.AppSecret = ASharedPreferences.getString("SinaAppSecret", null);
			mSinaWeiboSocialSecret.RedirectURI = ASharedPreferences.getString("SinaRedirectURI", null);
		}
		else
		{
			// Writes happen on every call while the flag stays true, not only the first time, so
			// repeated calls rewrite the same values.
			if(mSinaWeiboSocialSecret.bSaveToPersisentStorage)
			{
				// Null fields are skipped rather than stored, so a value saved earlier stays in
				// preferences when the in-memory field is null; each key goes through its own
				// editor and commit.
				if(mSinaWeiboSocialSecret.AppKey != null) ASharedPreferences.edit().putString("SinaAppKey", mSinaWeiboSocialSecret.AppKey).commit();
				if(mSinaWeiboSocialSecret.AppSecret != null) ASharedPreferences.edit().putString("SinaAppSecret", mSinaWeiboSocialSecret.AppSecret).commit();
				if(mSinaWeiboSocialSecret.RedirectURI != null) ASharedPreferences.edit().putString("SinaRedirectURI", mSinaWeiboSocialSecret.RedirectURI).commit();
			}
		}

		// Tencent Weibo keeps the same three fields as Sina Weibo under "TencentWeibo"-prefixed
		// keys, so the two services never overwrite each other.
		if(mTencentWeiboSocialSecret == null)
		{
			mTencentWeiboSocialSecret = new TencentWeiboSocialSecret();
			mTencentWeiboSocialSecret.type = 3;
			mTencentWeiboSocialSecret.bSaveToPersisentStorage = false;
			mTencentWeiboSocialSecret.AppKey = ASharedPreferences.getString("TencentWeiboAppKey", null);
			mTencentWeiboSocialSecret.AppSecret = ASharedPreferences.getString("TencentWeiboAppSecret", null);
			mTencentWeiboSocialSecret.RedirectURI = ASharedPreferences.getString("TencentWeiboRedirectURI", null);
		}
		else
		{
			if(mTencentWeiboSocialSecret.bSaveToPersisentStorage)
			{
				if(mTencentWeiboSocialSecret.AppKey != null) ASharedPreferences.edit().putString("TencentWeiboAppKey", mTencentWeiboSocialSecret.AppKey).commit();
				if(mTencentWeiboSocialSecret.AppSecret != null) ASharedPreferences.edit().putString("TencentWeiboAppSecret", mTencentWeiboSocialSecret.AppSecret).commit();
				if(mTencentWeiboSocialSecret.RedirectURI != null) ASharedPreferences.edit().putString("TencentWeiboRedirectURI", mTencentWeiboSocialSecret.RedirectURI).commit();
			}
		}

		if(mQQConnectSocialSecret == null)
		{
			mQQConnectSocialSecret = new QQConnectSocialSecret();
			mQQConnectSocialSecret.type = 1;
			mQQConnectSocialSecret.bSaveToPersisentStorage = false;
			// QQ Connect stores an id, key and redirect URI; the web-app variant below uses
			// separate "QQConnectWebApp" keys so the two stay apart.
			mQQConnectSocialSecret.AppId = ASharedPreferences.getString("QQConnectAppId", null);
			mQQConnectSocialSecret.AppKey = ASharedPreferences.getString("QQConnectAppKey", null);
			mQQConnectSocialSecret.RedirectURI = ASharedPreferences.getString("QQConnectRedirectURI", null);
		}
		else
		{
			if(mQQConnectSocialSecret.bSaveToPersisentStorage)
			{
				if(mQQConnectSocialSecret.AppId != null) ASharedPreferences.edit().putString("QQConnectAppId", mQQConnectSocialSecret.AppId).commit();
				if(mQQConnectSocialSecret.AppKey != null) ASharedPreferences.edit().putString("QQConnectAppKey", mQQConnectSocialSecret.AppKey).commit();
				if(mQQConnectSocialSecret.RedirectURI != null) ASharedPreferences.edit().putString("QQConnectRedirectURI", mQQConnectSocialSecret.RedirectURI).commit();
			}
		}

		if(mQQConnectWebAppSocialSecret == null)
		{
			mQQConnectWebAppSocialSecret = new QQConnectWebAppSocialSecret();
			mQQConnectWebAppSocialSecret.type = 2;
			mQQConnectWebAppSocialSecret.bSaveToPersisentStorage = false;
			mQQConnectWebAppSocialSecret.AppId = ASharedPreferences.getString("QQConnectWebAppAppId", null);
			mQQConnectWebAppSocialSecret.AppKey = ASharedPreferences.getString("QQConnectWebAppAppKey", null);
			mQQConnectWebAppSocialSecret.RedirectURI = ASharedPreferences.getString("QQConnectWebAppRedirectURI", null);
		}
		else
		{
			if(mQQConnectWebAppSocialSecret.bSaveToPersisentStorage)
			{
				if(mQQConnectWebAppSocialSecret.AppId != null) ASharedPreferences.edit().putString("QQConnectWebAppAppId", mQQConnectWebAppSocialSecret.AppId).commit();
				if(mQQConnectWebAppSocialSecret.AppKey != null) ASharedPreferences.edit().putString("QQConnectWebAppAppKey", mQQConnectWebAppSocialSecret.AppKey).commit();
				if(mQQConnectWebAppSocialSecret.RedirectURI != null) ASharedPreferences.edit().putString("QQConnectWebAppRedirectURI", mQQConnectWebAppSocialSecret.RedirectURI).commit();
			}
		}

		if(mWeChatSocialSecret == null)
		{
			mWeChatSocialSecret = new WeChatSocialSecret();
			mWeChatSocialSecret.type = 0;
			mWeChatSocialSecret.bSaveToPersisentStorage = false;
			// These are the keys GetWeChatAppId reads, so an id saved here is available to that
			// method in a later process before anything is registered.
			mWeChatSocialSecret.AppId = ASharedPreferences.getString("WeChatAppId", null);
			mWeChatSocialSecret.AppSecret = ASharedPreferences.getString("WeChatAppSecret", null);
			mWeChatSocialSecret.AppDesc = ASharedPreferences.getString("WeChatAppDesc", null);
		}
		else
		{
			if(mWeChatSocialSecret.bSaveToPersisentStorage)
			{
				if(mWeChatSocialSecret.AppId != null) ASharedPreferences.edit().putString("WeChatAppId", mWeChatSocialSecret.AppId).commit();
				if(mWeChatSocialSecret.AppSecret != null) ASharedPreferences.edit().putString("WeChatAppSecret", mWeChatSocialSecret.AppSecret).commit();
				if(mWeChatSocialSecret.AppDesc != null) ASharedPreferences.edit().putString("WeChatAppDesc", mWeChatSocialSecret.AppDesc).commit();
			}
		}

		// Renren keeps four fields, each under its own "Renren"-prefixed key.
		if(mRenrenSocialSecret == null)
		{
			mRenrenSocialSecret = new RenrenSocialSecret();
			mRenrenSocialSecret.type = 5;
			mRenrenSocialSecret.bSaveToPersisentStorage = false;
			mRenrenSocialSecret.AppId = ASharedPreferences.getString("RenrenAppId", null);
			mRenrenSocialSecret.ApiKey = ASharedPreferences.getString("RenrenApiKey", null);
			mRenrenSocialSecret.SecretKey = ASharedPreferences.getString("RenrenSecretKey", null);
			mRenrenSocialSecret.RedirectURI = ASharedPreferences.getString("RenrenRedirectURI", null);
		}
		else
		{
			if(mRenrenSocialSecret.bSaveToPersisentStorage)
			{
				if(mRenrenSocialSecret.AppId != null) ASharedPreferences.edit().putString("RenrenAppId", mRenrenSocialSecret.AppId).commit();
				if(mRenrenSocialSecret.ApiKey != null) ASharedPreferences.edit().putString("RenrenApiKey", mRenrenSocialSecret.ApiKey).commit();
				if(mRenrenSocialSecret.SecretKey != null) ASharedPreferences.edit().putString("RenrenSecretKey", mRenrenSocialSecret.SecretKey).commit();
				if(mRenrenSocialSecret.RedirectURI != null) ASharedPreferences.edit().putString("RenrenRedirectURI", mRenrenSocialSecret.RedirectURI).commit();
			}
		}

		if(mPaypalSecret == null)
		{
			mPaypalSecret = new PaypalSecret();
			mPaypalSecret.type = 7;
			mPaypalSecret.bSaveToPersisentStorage = false;
			// Six PayPal fields are kept under "Paypal"-prefixed keys; all come back null when
			// nothing was saved.
			mPaypalSecret.Environment = ASharedPreferences.getString("PaypalEnvironment", null);
			mPaypalSecret.SandBox_ClientId = ASharedPreferences.getString("PaypalSandBox_ClientId", null);
			mPaypalSecret.Production_ClientId = ASharedPreferences.getString("PaypalProduction_ClientId", null);
			mPaypalSecret.MerchantName = ASharedPreferences.getString("PaypalMerchantName", null);
			mPaypalSecret.MerchantPrivacyPolicyUri = ASharedPreferences.getString("PaypalMerchantPrivacyPolicyUri", null);
			mPaypalSecret.MerchantUserAgreementUri = ASharedPreferences.getString("PaypalMerchantUserAgreementUri", null);
		}
		else
		{
			if(mPaypalSecret.bSaveToPersisentStorage)
			{
				if(mPaypalSecret.Environment != null) ASharedPreferences.edit().putString("PaypalEnvironment", mPaypalSecret.Environment).commit();
				if(mPaypalSecret.SandBox_ClientId != null) ASharedPreferences.edit().putString("PaypalSandBox_ClientId", mPaypalSecret.SandBox_ClientId).commit();
				if(mPaypalSecret.Production_ClientId != null) ASharedPreferences.edit().putString("PaypalProduction_ClientId", mPaypalSecret.Production_ClientId).commit();
				if(mPaypalSecret.MerchantName != null) ASharedPreferences.edit().putString("PaypalMerchantName", mPaypalSecret.MerchantName).commit();
				if(mPaypalSecret.MerchantPrivacyPolicyUri != null) ASharedPreferences.edit().putString("PaypalMerchantPrivacyPolicyUri", mPaypalSecret.MerchantPrivacyPolicyUri).commit();
				if(mPaypalSecret.MerchantUserAgreementUri != null) ASharedPreferences.edit().putString("PaypalMerchantUserAgreementUri", mPaypalSecret.MerchantUserAgreementUri).commit();
			}
		}

		if(mTwitterSocialSecret == null)
		{
			mTwitterSocialSecret = new TwitterSocialSecret();
			mTwitterSocialSecret.type = 8;
			// Unlike the other branches, this one does not assign bSaveToPersisentStorage, so a
			// new Twitter object keeps whatever initial value its class gives the flag.
			mTwitterSocialSecret.ConsumerKey = ASharedPreferences.getString("TwitterConsumerKey", null);
			mTwitterSocialSecret.ConsumerSecret = ASharedPreferences.getString("TwitterConsumerSecret", null);
		}
		else
		{
			// Saving depends only on the flag, so a registered Twitter object with the flag true
			// writes its consumer key and secret each time this method runs.
			if(mTwitterSocialSecret.bSaveToPersisentStorage)
			{
				if(mTwitterSocialSecret.ConsumerKey != null) ASharedPreferences.edit().putString("TwitterConsumerKey", mTwitterSocialSecret.ConsumerKey).commit();
				if(mTwitterSocialSecret.ConsumerSecret != null) ASharedPreferences.edit().putString("TwitterConsumerSecret", mTwitterSocialSecret.ConsumerSecret).commit();
			}
		}
	}

	/**
	 * Replaces any earlier object for the service with the given one, chosen by type code. A code
	 * that doesn't match the object's class throws ClassCastException at the cast, a null argument
	 * throws NullPointerException, and a code outside the eight handled here (0 to 5, 7, 8) is
	 * ignored. The object is saved only if its flag is true and TryReadInOrSaveSocialKeys runs
	 * afterwards.
	 */
	public static void setSocialApiKey(SocialSecretBase SocialSecret)
	{
		if(SocialSecret.type == 4)
		{
			mSinaWeiboSocialSecret = (SinaWeiboSocialSecret)SocialSecret;
		}
		else if(SocialSecret.type == 3)
		{
			mTencentWeiboSocialSecret = (TencentWeiboSocialSecret)SocialSecret;
		}
		else if(SocialSecret.type == 1)
		{
			mQQConnectSocialSecret = (QQConnectSocialSecret)SocialSecret;
		}
		else if(SocialSecret.type == 2)
		{
			mQQConnectWebAppSocialSecret = (QQConnectWebAppSocialSecret)SocialSecret;
		}
		else if(SocialSecret.type == 0)
		{
			mWeChatSocialSecret = (WeChatSocialSecret)SocialSecret;
		}
		else if(SocialSecret.type == 5)
		{
			mRenrenSocialSecret = (RenrenSocialSecret)SocialSecret;
		}
		else if(SocialSecret.type == 7)
		{
			mPaypalSecret = (PaypalSecret)SocialSecret;
		}
		else if(SocialSecret.type == 8)
		{
			// Type 6 has no branch here or in TryReadInOrSaveSocialKeys, so an object carrying it
			// is dropped without effect.
			mTwitterSocialSecret = (TwitterSocialSecret)SocialSecret;
		}
	}
}
