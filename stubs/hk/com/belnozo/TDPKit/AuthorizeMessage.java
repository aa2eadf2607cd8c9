// Stand-in for the kit's missing AuthorizeMessage (not served): the message AegisGLView forwards to
// the native engine; no code sets any field of it.
package hk.com.belnozo.TDPKit;

public class AuthorizeMessage {
}
