// Stand-in for the kit's missing RenrenSocialSecret (not served): the Renren secrets CSocialSecretKeeper keeps.
package hk.com.belnozo.TDPKit.sso;

public class RenrenSocialSecret extends SocialSecretBase {
    public String AppId;
    public String ApiKey;
    public String SecretKey;
    public String RedirectURI;
}
