/*
 * Shows a list of ProductType items in a RecyclerView, with each row inflated from
 * product_support_item and showing the product's name and support image. Row clicks go from
 * ProductViewHolder to the optional OnProductClickListener, along with the clicked ProductType.
 */
package com.miraro.connected.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.colors.ProductType;

import com.miraro.connected.R;

import java.util.ArrayList;

public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductViewHolder> {

	class ProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		ImageView imageView;
		TextView textView;

		public ProductViewHolder(View itemView) {
			super(itemView);
			imageView = itemView.findViewById(R.id.productImageView);
			textView = itemView.findViewById(R.id.productTextView);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition returns NO_POSITION while the item is being removed or layout is
			// pending; such clicks, and clicks with no listener set, are ignored.
			int position = getAdapterPosition();
			if (listener != null && position != RecyclerView.NO_POSITION) {
				listener.onProductClick(getItem(position));
			}
		}

	}

	private OnProductClickListener listener;

	public interface OnProductClickListener {
		void onProductClick(final ProductType productType);
	}

	private ArrayList<ProductType> products;

	private Context context;

	private LayoutInflater inflater;

	/**
	 * The list is kept by reference, so later changes to it show up only after the caller notifies
	 * the adapter.
	 */
	public ProductAdapter(Context context, ArrayList<ProductType> products) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.products = products;
	}

	@Override
	public int getItemCount() {
		return products.size();
	}

	public ProductType getItem(int position) {
		return products.get(position);
	}

	@Override
	public void onBindViewHolder(@NonNull ProductViewHolder holder, int position) {
		ProductType productType = products.get(position);
		holder.textView.setText(productType.getName());
		// On every bind, the drawable is loaded from the context given to the constructor.
		holder.imageView.setImageDrawable(ContextCompat.getDrawable(context, productType.getSupportImageRes()));
	}

	@NonNull
	@Override
	public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row itself.
		View view = inflater.inflate(R.layout.product_support_item, parent, false);
		return new ProductViewHolder(view);
	}

	public void setOnProductClickListener(OnProductClickListener listener) {
		this.listener = listener;
	}
}
