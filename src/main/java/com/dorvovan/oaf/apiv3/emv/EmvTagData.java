/*
 * Holds one tag as a name string, a value string and raw bytes.
 */
package com.dorvovan.oaf.apiv3.emv;

public class EmvTagData
{
    private String tagValue;
    private String tagName;
    private byte[] tagBytes;

    public String getTagName()
    {
        return tagValue;
    }

    public void setTagName(String tagName)
    {
        this.tagValue = tagName;
    }

    public String getTagValue()
    {
        return tagName;
    }

    public void setTagValue(String tagVal)
    {
        this.tagName = tagVal;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show in this object.
     */
    public byte[] getTagBytes()
    {
        return tagBytes;
    }

    public void setTagBytes(byte[] tagBytes)
    {
        this.tagBytes = tagBytes;
    }
}
