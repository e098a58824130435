/*
 * Declares no members, so all its behaviour comes from signerutil.
 */
package evvalio;
public class signer extends signerutil {
}
