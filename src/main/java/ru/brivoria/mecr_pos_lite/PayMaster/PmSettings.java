/*
 * A plain mutable settings holder for a payment service connection and an optional QR code display
 * reached by IP and port. Every field has a getter and setter, and the no-argument constructor
 * leaves strings null, numbers 0 and flags false until they are set one by one.
 */
package ru.brivoria.mecr_pos_lite.PayMaster;

public class PmSettings
{
    private String url;
    /**
     * The field name starts with a Cyrillic "с", not a Latin "c": it is the key under which the
     * settings are stored as JSON.
     */
    private String сodePoint;
    private String secretKey;
    private int lifetime;
    private boolean logging;
    private boolean active;
    private boolean use_VtQrCodeDisplay;
    private String VtQrCodeDisplay_IP;
    /**
     * Stays 0 until setVtQrCodeDisplay_PORT is called.
     */
    private int VtQrCodeDisplay_PORT;

    public PmSettings()
    {
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    /**
     * The accessors use a Latin spelling, and only the field carries the Cyrillic letter, so
     * renaming the accessors leaves the stored key unchanged.
     */
    public String getCodePoint()
    {
        return сodePoint;
    }

    public void setCodePoint(String сodePoint)
    {
        this.сodePoint = сodePoint;
    }

    public String getSecretKey()
    {
        return secretKey;
    }

    public void setSecretKey(String secretKey)
    {
        this.secretKey = secretKey;
    }

    public int getLifetime()
    {
        return lifetime;
    }

    public void setLifetime(int lifetime)
    {
        this.lifetime = lifetime;
    }

    public boolean isLogging()
    {
        return logging;
    }

    public void setLogging(boolean logging)
    {
        this.logging = logging;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public boolean isUse_VtQrCodeDisplay()
    {
        return use_VtQrCodeDisplay;
    }

    public void setUse_VtQrCodeDisplay(boolean use_VtQrCodeDisplay)
    {
        this.use_VtQrCodeDisplay = use_VtQrCodeDisplay;
    }

    public String getVtQrCodeDisplay_IP()
    {
        return VtQrCodeDisplay_IP;
    }

    public void setVtQrCodeDisplay_IP(String vtQrCodeDisplay_IP)
    {
        // The field begins with an upper-case letter, so the parameter name differs only in case
        // and no this qualifier is needed.
        VtQrCodeDisplay_IP = vtQrCodeDisplay_IP;
    }

    public int getVtQrCodeDisplay_PORT()
    {
        return VtQrCodeDisplay_PORT;
    }

    public void setVtQrCodeDisplay_PORT(int vtQrCodeDisplay_PORT)
    {
        VtQrCodeDisplay_PORT = vtQrCodeDisplay_PORT;
    }
}
