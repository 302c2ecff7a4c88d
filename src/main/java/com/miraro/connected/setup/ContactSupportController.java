/*
 * Setup step that shows the contact-support error screen. Entry is always accepted, and its only
 * action, Back, opens the flow's cancel dialog rather than stepping backward.
 */
package com.miraro.connected.setup;

public class ContactSupportController extends SetupFlow.SetupState<ContactSupportController.ContactSupportAction> {

	public ContactSupportController(SetupFlow owner) {
		super(owner, StateFlags.CONTACT_SUPPORT_FLAGS);
	}

	@Override
	protected void handleState(ContactSupportAction state, Object param1, Object param2) {
		switch (state) {
			case Back:
				owner.showCancelDialog();
				break;
		}
	}

	@Override
	void onStart() {
		screen = new FragmentErrorContactSupport(this);
	}

	@Override
	boolean handleEnterState() {
		return true;
	}

	public enum ContactSupportAction {
		Back
	}
}
