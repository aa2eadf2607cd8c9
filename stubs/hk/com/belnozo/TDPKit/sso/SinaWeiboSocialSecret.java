// Stand-in for the kit's missing SinaWeiboSocialSecret (not served): the Sina Weibo secrets CSocialSecretKeeper keeps.
package hk.com.belnozo.TDPKit.sso;

public class SinaWeiboSocialSecret extends SocialSecretBase {
    public String AppKey;
    public String AppSecret;
    public String RedirectURI;
}
