package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class StateCodec
{

    /**
     * Layout is five ints, a mode byte, a count int and a flags byte, 26 bytes in all; read must
     * use the same order.
     */
    public static final void write(DataOutputStream os, CalcState state) throws IOException
    {
        // Expects values to hold at least five entries.
        for(int i=  0; i <= 4; i++) os.writeInt(state.values[i]);
        os.writeByte(state.mode);
        os.writeInt(state.count );
        os.writeByte(state.flags);
    }

    /**
     * Reads the same fields in the same order that write emits them.
     */
    public static final CalcState read(DataInputStream is) throws IOException
    {
        CalcState state = new CalcState();
 int[] values = new int[5];
            for (int i = 0; i <= 4; i++) values[i]=  is.readInt() ;
         state.values = values;
         state.mode = is.readByte();
         state.count =is.readInt();
         state.flags = is.readByte();
        return state;
    }

    private StateCodec()
    {
    }

}
