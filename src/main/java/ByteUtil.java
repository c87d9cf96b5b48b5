/**
 * Converts ints to and from 4-byte big-endian form, most significant byte first, either in a new
 * array or at an offset in an existing one. Reads mask each shifted byte so that a negative byte's
 * sign extension cannot leak into higher bytes: bytes 00 00 01 FF read as 511.
 */
class ByteUtil {
	public static byte[] toBytes(int number) {
		byte[] bytes = new byte[4];
		bytes[0] = (byte) (number >> 24);
		bytes[1] = (byte) (number >> 16);
		bytes[2] = (byte) (number >> 8);
		bytes[3] = (byte) (number >> 0);
		return bytes;
	}

	public static int readInt(byte[] source) {
		return source[0] << 24 & 0xff000000 | source[1] << 16 & 0xff0000 | source[2] << 8 & 0xff00 | source[3] & 0xff;
	}

	public static int readIntAt(byte[] source, int offset) {
		return source[offset] << 24 & 0xff000000 | source[offset + 1] << 16 & 0xff0000 | source[offset + 2] << 8 & 0xff00 | source[offset + 3] & 0xff;
	}

	public static void writeIntAt(byte[] target, int offset, int value) {
		target[offset + 3] = (byte) (value & 0xff);
		target[offset + 2] = (byte) (value >> 8 & 0xff);
		target[offset + 1] = (byte) (value >> 16 & 0xff);
		target[offset] = (byte) (value >> 24 & 0xff);
	}
}
