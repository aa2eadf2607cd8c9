// Stand-in for the kit's missing WeChatSocialSecret (not served): the WeChat secrets CSocialSecretKeeper keeps.
package hk.com.belnozo.TDPKit.sso;

public class WeChatSocialSecret extends SocialSecretBase {
    public String AppId;
    public String AppSecret;
    public String AppDesc;
}
