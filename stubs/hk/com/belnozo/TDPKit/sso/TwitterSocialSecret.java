// Stand-in for the kit's missing TwitterSocialSecret (not served): the Twitter secrets CSocialSecretKeeper keeps.
package hk.com.belnozo.TDPKit.sso;

public class TwitterSocialSecret extends SocialSecretBase {
    public String ConsumerKey;
    public String ConsumerSecret;
}
