// Stand-in for the kit's missing PaypalSecret (not served): the PayPal secrets CSocialSecretKeeper keeps.
package hk.com.belnozo.TDPKit.sso;

public class PaypalSecret extends SocialSecretBase {
    public String Environment;
    public String SandBox_ClientId;
    public String Production_ClientId;
    public String MerchantName;
    public String MerchantPrivacyPolicyUri;
    public String MerchantUserAgreementUri;
}
