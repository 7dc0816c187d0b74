/*
 * Saves and loads a sequence of ints through a MIDP record store that holds one record. open
 * prepares a byte buffer and resets the position, then readInt or writeInt move through it four
 * bytes at a time. close adds the buffer as a record when writing, then closes the store.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SaveStore
{
	private RecordStore store = null;
	private int pos = 0;
	private boolean write;
    public byte[] data = null;
    
    public void close()
    {
		try
		{
			try
			{
				if ( write )
				{
					store.addRecord(data, 0, data.length);
				}
			}
			finally
			{
				store.closeRecordStore();
			}
            store = null;
		}
		catch ( RecordStoreException e ) {}
        data = null;
    }
	
	public int readInt()
	{
		int i;
		// Little-endian: the lowest byte comes first.
		i = (data[pos] & 0xFF) + 
				((data[pos+1] & 0xFF) << 8) + 
                ((data[pos+2] & 0xFF)<< 16) + 
                ((data[pos+3] & 0xFF)<< 24);
		pos += 4;
		return i;
	}
	
	public void writeInt(int i)
	{
		data[pos] = (byte)(i & 0xFF);
		data[pos+1] = (byte)((i >> 8) & 0xFF);
        data[pos+2] = (byte)((i >> 16) & 0xFF);
        data[pos+3] = (byte)((i >> 24) & 0xFF);
		pos += 4;			
	}
	
	public boolean open(String name, boolean forWriting)
	{
		try
		{
			// Deleting first means the new store holds only the record added by close, which
			// getRecord(1) reads back.
			if ( forWriting )
				RecordStore.deleteRecordStore(name);
		}
		catch ( Exception e ) {}
		write = forWriting;
		try
		{
            store = RecordStore.openRecordStore(name, forWriting);
            pos = 0;
        }
        catch(RecordStoreException ex) 
		{
            System.out.println("RMS.open():" + ex.toString());
            return false;
        }
		if ( forWriting )
		{
            // A fixed 100 bytes, room for 25 ints, written in full by close.
            data = new byte[100];
		}
		else
		{
            try
            {
                data = store.getRecord(1);        
            }
            catch (RecordStoreException ex) { }
		}
		return true;
	}
}
