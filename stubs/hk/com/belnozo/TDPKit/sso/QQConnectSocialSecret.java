// Stand-in for the kit's missing QQConnectSocialSecret (not served): the QQ Connect secrets CSocialSecretKeeper keeps.
package hk.com.belnozo.TDPKit.sso;

public class QQConnectSocialSecret extends SocialSecretBase {
    public String AppId;
    public String AppKey;
    public String RedirectURI;
}
