/*
 * Mutable holder for the Ctrl/Alt/Shift state, the current and previous modifier values and the
 * last three key codes, plus bit-mask constants; the setters only store values.
 */
package alvodor;

public class KeyModifier
{
    public boolean Ctrl, Alt, Shift;
    public int PrevPrevKeyCode,PrevKeyCode;
    public int CurKeyCode;
    public int CurModifier,OldModifier;
    /**
     * The Shift, Ctrl and Alt masks are 1, 2 and 8 and combine by OR, e.g. Ctrl|Alt = 10. Each
     * ExMask value is the matching Mask value shifted left by 6, so ExMask_ShiftCtrlAlt = 11 << 6
     * = 704.
     */
    public final static int NoMask = 0;
    public final static int Mask_Ctrl = 2;
    public final static int Mask_Alt = 8;
    public final static int Mask_Shift = 1;
    public final static int Mask_CtrlShift = 3;
    public final static int Mask_CtrlAlt = 10;
    public final static int Mask_ShiftAlt = 9;
    public final static int Mask_ShiftCtrlAlt = 11;
    public final static int ExMask_Ctrl = 128;
    public final static int ExMask_Alt = 512;
    public final static int ExMask_Shift = 64;
    public final static int ExMask_CtrlShift = 192;
    public final static int ExMask_CtrlAlt = 640;
    public final static int ExMask_ShiftAlt = 576;
    public final static int ExMask_ShiftCtrlAlt = 704;
    public KeyModifier()
    {
        CurKeyCode = 0;
        CurModifier = OldModifier = 0;
        Ctrl = Alt = Shift = false;
        PrevKeyCode = 0;
        PrevPrevKeyCode = 0;
    }
    public void setCtrl(boolean b)
    {
        Ctrl = b;
    }
    public void setAlt(boolean b)
    {
        Alt = b;
    }
    public void setShift(boolean b)
    {
        Shift = b;
    }
    public void setModifier(int m)
    {
        CurModifier = m;
    }
    public int getModifier()
    {
        return CurModifier;
    }
}
