/*
 * Carries the data for posting one basket item as public mutable fields, set by the only
 * constructor.
 */
package uk.co.garnolia.garnolia.data.api.bodys.payments;

public class PostBasketItemBody {
    public String sid="";
    public String productId="";
    public int quantityInCart=0;
    public String childId="";
    public String selectedOptionId="";
    public float paymentAmount=0f;

    /**
     * Arguments map by position, and option becomes selectedOptionId. Nothing is checked, so a
     * null argument replaces the empty-string default.
     */
    public PostBasketItemBody(String sid,String productID, int quantity, String childId, String option,float paymentAmount) {
        this.sid=sid;
        this.productId=productID;
        this.quantityInCart=quantity;
        this.childId=childId;
        this.selectedOptionId=option;
        this.paymentAmount=paymentAmount;
    }
}
