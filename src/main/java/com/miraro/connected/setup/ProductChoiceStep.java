/*
 * Setup-flow state asking whether the user already has a product: adding one moves the flow
 * forward, not having one opens the shop, and Back offers to cancel setup.
 */
package com.miraro.connected.setup;

import com.miraro.connected.R;
import com.miraro.connected.main.FragmentShop;

public class ProductChoiceStep extends SetupFlow.SetupState<ProductChoiceStep.ProductChoiceAction> {

	public ProductChoiceStep(SetupFlow owner) {
		super(owner, StateFlags.CHOICE);
	}

	public enum ProductChoiceAction {
		DontHaveAProduct, AddMyProduct, Back
	}

	@Override
	void onStart() {
		// Maps the add-product view to AddMyProduct and the store view to DontHaveAProduct.
		screen = new FragmentSetupGeneric<>(this, R.layout.fragment_setup_lets_add_your_product, null, ProductChoiceAction.Back,
				R.id.addMyProductTextView, ProductChoiceAction.AddMyProduct,
				R.id.visitStoreTextView, ProductChoiceAction.DontHaveAProduct);
	}

	@Override
	boolean handleEnterState() {
		return true;
	}

	@Override
	protected void handleState(ProductChoiceAction state, Object param1, Object param2) {
		switch(state) {
			case DontHaveAProduct:
				// The shop is entered in the Up direction, wrapped in SSExternalOverride.
				owner.requestMoveTo(new SSExternalOverride(owner, new FragmentShop()), SetupFlow.Direction.Up);
				break;
			case AddMyProduct:
				owner.requestMove(SetupFlow.Direction.Forward);
				break;
			case Back:
				owner.showCancelDialog();
				break;
		}
	}
}
