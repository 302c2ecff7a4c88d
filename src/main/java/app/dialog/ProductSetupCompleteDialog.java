/*
 * A dialog that inflates the setup-complete layout and shows itself as soon as it is constructed.
 * The back button does nothing because onBackPressed does not call the superclass.
 */
package app.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.miraro.connected.R;

public class ProductSetupCompleteDialog extends BaseDialog
{
	public ProductSetupCompleteDialog(Context context)
	{
		super(context);
		inflateContent();
		show();
	}

	public void inflateContent()
	{
		View view = LayoutInflater.from(context).inflate(R.layout.fragment_product_setup_complete_popup, null);
		setContentView(view);
	}

	@Override
	public void onBackPressed()
	{
		//disable back
	}
}
