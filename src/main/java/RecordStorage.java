/*
 * Keeps a 16-byte buffer, initially all -1, and a cursor pos that each write and read advances. It
 * copies the buffer to or from record 1 of a RecordStore. save writes the whole buffer, adding the
 * record when the store is empty and overwriting record 1 otherwise. load replaces the buffer with
 * the stored record and reports whether a given byte range holds anything other than -1.
 */
import javax.microedition.rms.RecordStore;

class RecordStorage
{
	public String storeName = GameConfig.recordStoreName;
	public RecordStore rs;
	public byte[] data;
	public int size;
	public int pos;
	byte[] tmp = new byte[4];
	
	public RecordStorage()
	{
		// Every byte starts at -1 so that load can tell a range that was never written apart from
		// one that was saved as zeros.
		size = 16;
		data = new byte[size];
		for(int i = 0; i < size; i++)
			data[i] = -1;
	}
	
	public void writeByte(byte value)
	{
		data[pos++] = value;
	}
	
	public void writeInt(int value)
	{
		System.arraycopy(ByteUtil.toBytes(value), 0, data, pos, 4);
		pos += 4;
	}
	
	public byte readByte()
	{
		return data[pos++];
	}
	
	public int readInt()
	{
		System.arraycopy(data, pos, tmp, 0, 4);
		pos += 4;
		return ByteUtil.readInt(tmp);
	}
	
	/**
	 * Reads four bytes at an absolute index and leaves pos where it was.
	 */
	public int readIntAt(int index)
	{
		System.arraycopy(data, index, tmp, 0, 4);
		return ByteUtil.readInt(tmp);
	}
	
	public void skip(int p)
	{
		if (data != null) {
			pos += p;
		}
	}
	
	public void save()
	{
		try {
			if (rs == null) {
				rs = RecordStore.openRecordStore(storeName, true);
				pos = 0;
			}
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
			rs = null;
		} catch (Exception ex) {
		}
	}
	
	/**
	 * For example, load(0, 4) returns false when the first four bytes are all -1. If any step
	 * throws, the method closes the store and deletes it, and the result stays false.
	 */
	public boolean load(int start, int length)
	{
		pos = start;
		boolean hasData = false;
		
		try {
			rs = RecordStore.openRecordStore(storeName, true);

			if (rs != null && rs.getNumRecords() == 1) {
				data = rs.getRecord(1);
				int count = 0;
				// the range counts as unused when every byte is still -1
				for(int i = start; i < start+length; i++)
					if (data[i] == -1)
						count++;
				// True only when one record exists and some byte from start to start+length-1 differs from
				// -1.
				if (length != count)
					hasData = true;
			}
			else
				hasData = false;
			rs.closeRecordStore();
		} catch (Exception ex) {
			try {
				rs.closeRecordStore();
				RecordStore.deleteRecordStore(storeName);
			} catch (Exception e) {
			}
		}
		rs = null;

		return hasData;
	}
}
