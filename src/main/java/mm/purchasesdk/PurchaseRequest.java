package mm.purchasesdk;

/**
 * A purchase that the game asks for. The verify dialog hands it back to the game as msg.obj once
 * the device is signed.
 */
public class PurchaseRequest {
}
