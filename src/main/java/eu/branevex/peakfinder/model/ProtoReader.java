package eu.branevex.peakfinder.model;

import app.model.VarInt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

/**
 * Reads a field-encoded (protobuf wire format) message: the VarInt.PREFIX magic bytes, then
 * fields until the buffer ends, each a varint key (field number * 8 + wire type) and its value.
 * Wire type 0 is a varint flag, wire type 2 a varint length and that many bytes; other wire types
 * are not used by this format.
 */
public class ProtoReader {
	private final ByteBuffer buffer;
	private final HashMap<Integer, ProtoField> fields = new HashMap<>();

	public ProtoReader(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	/**
	 * Checks the magic bytes and reads every field; a later field with the same number replaces
	 * an earlier one.
	 */
	public void readHeader() throws Exception {
		if (buffer.remaining() < VarInt.PREFIX.length) {
			throw new Exception("Not enough input");
		}
		for (byte b : VarInt.PREFIX) {
			if (buffer.get() != b) {
				throw new Exception("Wrong message prefix");
			}
		}
		while (buffer.hasRemaining()) {
			long key = VarInt.decode(buffer, ByteOrder.LITTLE_ENDIAN);
			int number = (int) (key >>> 3);
			int wireType = (int) (key & 7);
			if (wireType == 0) {
				fields.put(number, new ProtoField(VarInt.decode(buffer, ByteOrder.LITTLE_ENDIAN) != 0));
			} else if (wireType == 2) {
				int length = (int) VarInt.decode(buffer, ByteOrder.LITTLE_ENDIAN);
				if (length < 0 || length > buffer.remaining()) {
					throw new Exception("Not enough input for field " + number);
				}
				byte[] bytes = new byte[length];
				buffer.get(bytes);
				fields.put(number, new ProtoField(bytes));
			} else {
				throw new Exception("Unsupported wire type " + wireType + " for field " + number);
			}
		}
	}

	/**
	 * The field with this number, or null when the message has none.
	 */
	public ProtoField field(int number) {
		return fields.get(number);
	}
}
