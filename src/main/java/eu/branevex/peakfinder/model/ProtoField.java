package eu.branevex.peakfinder.model;

/**
 * One field of a message read by ProtoReader: a flag (Boolean) for a varint field, the raw bytes
 * (byte[]) for a length-delimited one.
 */
public class ProtoField {
	public final Object value;

	public ProtoField(Object value) {
		this.value = value;
	}
}
