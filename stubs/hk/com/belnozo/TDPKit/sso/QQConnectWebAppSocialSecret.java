// Stand-in for the kit's missing QQConnectWebAppSocialSecret (not served): the QQ Connect web app secrets CSocialSecretKeeper keeps.
package hk.com.belnozo.TDPKit.sso;

public class QQConnectWebAppSocialSecret extends SocialSecretBase {
    public String AppId;
    public String AppKey;
    public String RedirectURI;
}
