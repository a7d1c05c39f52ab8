/*
 * Payload that keeps the given bytes and reports an encoded empty string as its empty body.
 */
package app.payload;

public final class EmptyPayload extends Payload {
  public EmptyPayload(byte[] bytes) {
    super(bytes);
  }

  //  Public methods
  @Override
  public final byte[] getEmptyBody() {
    return ByteCodec.toBytes("");
  }
}
