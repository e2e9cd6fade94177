// Stand-in for the licence activation library (com.radix.activation): not this project's, and not
// served. It never activates: it keeps no licence and makes no key, and the licence server it
// stands for always refuses. Each refusal is its response message and result, as the screens read.
package com.radix.activation;

public class Activate {
    public static final String REFUSED = "Activation refused";

    protected final IAskServer askServer;
    protected final IFileRW fileRW;
    protected final IMacAddresser macAddresser;
    protected final IDeviceInfoProducer deviceInfoProducer;
    private String respnseMessage = "";
    private String respnseResult = "";

    public Activate(IAskServer askServer, IFileRW fileRW, IMacAddresser macAddresser, IDeviceInfoProducer deviceInfoProducer) {
        this.askServer = askServer;
        this.fileRW = fileRW;
        this.macAddresser = macAddresser;
        this.deviceInfoProducer = deviceInfoProducer;
    }

    /** No stored activation ever holds. */
    public boolean isActivate(int model) throws ActivationFaildExeption {
        return false;
    }

    public boolean overInternt(int model, String productID) throws ActivationFaildExeption {
        if (productID == null || productID.isEmpty())
            throw new ActivationNoPidFaildExeption("No product ID");
        return refuse();
    }

    public boolean manual(int model, String registrationCode) throws ActivationFaildExeption {
        return refuse();
    }

    public int daysLeftToExp(int model) throws ActivationFaildExeption {
        throw new ActivationFaildExeption("Not activated");
    }

    public int getFeatures() {
        return 0;
    }

    public int getCustomersCount() {
        return 0;
    }

    public String getRespnseMessage() {
        return respnseMessage;
    }

    public String getRespnseResult() {
        return respnseResult;
    }

    private boolean refuse() {
        respnseMessage = REFUSED;
        respnseResult = REFUSED + " for machine " + MachinID.getMachinID(macAddresser.getMacAddress());
        return false;
    }
}
