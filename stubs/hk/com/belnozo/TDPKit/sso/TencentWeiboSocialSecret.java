// Stand-in for the kit's missing TencentWeiboSocialSecret (not served): the Tencent Weibo secrets CSocialSecretKeeper keeps.
package hk.com.belnozo.TDPKit.sso;

public class TencentWeiboSocialSecret extends SocialSecretBase {
    public String AppKey;
    public String AppSecret;
    public String RedirectURI;
}
