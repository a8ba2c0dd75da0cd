/*
 * The base for blaster and data-source records: a category, brand and model set once by a subclass
 * constructor and never changed afterwards. Subclasses such as BaseDataSource expose them under
 * other names.
 */
package com.allefen.data;

/** An IR blaster ("fruit") that a Learner drives: its category (0 built-in, 20 learning), brand and model. */
public abstract class DeviceDataSource
{
    private final int categoryId;
    private final String brand;
    private final String model;

    protected DeviceDataSource( int categoryId, String brand, String model )
    {
        this.categoryId = categoryId;
        this.brand = brand;
        this.model = model;
    }

    public String getBrand()
    {
        return brand;
    }

    public int getCategoryId()
    {
        return categoryId;
    }

    public String getModel()
    {
        return model;
    }
}
