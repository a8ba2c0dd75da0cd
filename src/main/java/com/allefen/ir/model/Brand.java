/*
 * Holds a brand's numeric id and name exactly as given to the constructor; neither can change
 * afterwards.
 */
package com.allefen.ir.model;

/** A device brand of the IR code database: its id and name. */
public class Brand
{
    private final int id;
    private final String brandName;

    public Brand( int id, String brandName )
    {
        this.id = id;
        this.brandName = brandName;
    }

    public String getBrandName()
    {
        return brandName;
    }

    public int getId()
    {
        return id;
    }
}
