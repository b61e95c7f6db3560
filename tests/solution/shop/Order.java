package shop;

public class Order {
	private Cart cart = new Cart(5);

	// Voucher is declared nowhere: its bindings are recovered.
	public int pay(Voucher voucher) {
		// This call is written as a dm with p shop.Cart and s total(int).
		return cart.total(100) - voucher.value();
	}
}
