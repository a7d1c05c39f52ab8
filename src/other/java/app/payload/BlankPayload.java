/*
 * Payload variant that hands its bytes to the parent and answers the empty-body request with an
 * encoded empty string.
 */
package app.payload;

public final class BlankPayload extends Payload {
  public BlankPayload(byte[] bytes) {
    super(bytes);
  }

  //  Public methods
  @Override
  public final byte[] getEmptyBody() {
    return ByteCodec.toBytes("");
  }
}
