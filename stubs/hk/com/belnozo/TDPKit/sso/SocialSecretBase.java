// Stand-in for the kit's missing SocialSecretBase (not served): the base of the sign-in secrets
// CSocialSecretKeeper keeps; type tells which service a secret is for.
package hk.com.belnozo.TDPKit.sso;

public class SocialSecretBase {
    public int type;
    public boolean bSaveToPersisentStorage;
}
