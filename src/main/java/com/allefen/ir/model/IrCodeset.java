/*
 * Carries one IR function of a codeset as read from a code table, with its UES frames held in a
 * UesData. Everything except functionName and irCode is fixed at construction. irCode is not a
 * constructor argument, so it stays null until setIrCode is called.
 */
package com.allefen.ir.model;

/**
 * One function of an IR codeset (a row of the ir_code table): the codeset id, the function's name
 * and display name, its UES number and frames, rank, input flag and raw IR code.
 */
public class IrCodeset
{
    /**
     * The codeset id is kept as text; PreloadedIrDatabase.readCode reads it with getString from
     * codeset_id.
     */
    private final String id;
    private String functionName;
    /**
     * PreloadedIrDatabase.readCode always sets this to 0.
     */
    private final int functionId;
    private final String functionDisplayName;
    private final int ues;
    private final UesData uesData;
    private final int rank;
    private final boolean inputFlag;
    private final String encodedBinary;
    private final int continueMode;
    /**
     * Null until setIrCode; readCode sets it right after construction.
     */
    private String irCode;

    public IrCodeset( String id, String functionName, int functionId, String functionDisplayName, int ues, UesData uesData, int rank,
                      boolean inputFlag, String encodedBinary, int continueMode )
    {
        this.id = id;
        this.functionName = functionName;
        this.functionId = functionId;
        this.functionDisplayName = functionDisplayName;
        this.ues = ues;
        this.uesData = uesData;
        this.rank = rank;
        this.inputFlag = inputFlag;
        this.encodedBinary = encodedBinary;
        this.continueMode = continueMode;
    }

    public int getContinueMode()
    {
        return continueMode;
    }

    public String getEncodedBinary()
    {
        return encodedBinary;
    }

    public String getFunctionDisplayName()
    {
        return functionDisplayName;
    }

    public int getFunctionId()
    {
        return functionId;
    }

    public String getFunctionName()
    {
        return functionName;
    }

    public String getId()
    {
        return id;
    }

    public boolean getInputFlag()
    {
        // Returns the same flag as isInput.
        return inputFlag;
    }

    /** The raw code; for a Delay function, the pause in carrier cycles. */
    public String getIrCode()
    {
        return irCode;
    }

    public int getRank()
    {
        return rank;
    }

    public int getUes()
    {
        return ues;
    }

    public UesData getUesData()
    {
        return uesData;
    }

    public boolean isInput()
    {
        return inputFlag;
    }

    /**
     * One of the two mutable fields; toString shows the new name.
     */
    public void setFunctionName( String functionName )
    {
        this.functionName = functionName;
    }

    public void setIrCode( String irCode )
    {
        this.irCode = irCode;
    }

    @Override
    public String toString()
    {
        // Shows only the id, function name and UES number, for example IrCodeset[1042 Power ues
        // 7].
        return "IrCodeset[" + id + " " + functionName + " ues " + ues + "]";
    }
}
