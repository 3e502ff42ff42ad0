package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class StateCodec
{

    /**
     * Layout is five digit words, a sign byte, an exponent int and a kind byte, 26 bytes in all; read must
     * use the same order.
     */
    public static final void write(DataOutputStream os, CalcState state) throws IOException
    {
        // Expects digits to hold at least five entries.
        for(int i=  0; i <= 4; i++) os.writeInt(state.digits[i]);
        os.writeByte(state.sign);
        os.writeInt(state.exponent );
        os.writeByte(state.kind);
    }

    /**
     * Reads the same fields in the same order that write emits them.
     */
    public static final CalcState read(DataInputStream is) throws IOException
    {
        CalcState state = new CalcState();
 int[] values = new int[5];
            for (int i = 0; i <= 4; i++) values[i]=  is.readInt() ;
         state.digits = values;
         state.sign = is.readByte();
         state.exponent =is.readInt();
         state.kind = is.readByte();
        return state;
    }

    private StateCodec()
    {
    }

}
