package shop;

import java.util.ArrayList;
import java.util.List;

/**
 * A shopping cart.
 */
public class Cart {
	private List<Integer> prices = new ArrayList<Integer>();
	private int discount;

	public Cart(int discount) {
		this.discount = discount;
	}

	public int getDiscount() {
		return discount;
	}

	/**
	 * Sums the prices, less the discount on large ones.
	 */
	public int total(int limit) {
		int sum = 0;
		for (int i = 0; i < prices.size(); i++) {
			int price = prices.get(i);
			// The && makes cc 4 together with the method, the for and the if.
			if (price > limit && discount > 0) {
				sum += price - discount;
			} else {
				sum += price;
			}
		}
		return sum;
	}
}
