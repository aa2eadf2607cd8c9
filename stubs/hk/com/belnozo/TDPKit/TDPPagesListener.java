// Stand-in for the kit's missing TDPPagesListener (not served): hears the kit's
// FROM_TDPKIT_COMMAND messages that TDPKitManager receives.
package hk.com.belnozo.TDPKit;

public interface TDPPagesListener {
    void onReceive(String msg);
}
