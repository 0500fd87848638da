package com.lannedor.market.download.update;

import com.lannedor.market.model.PackageModel;

/**
 * Pairs an installed package (from) with its available update (to).
 */
public class UpdateManager$UpdatePackageModel {
	public PackageModel from, to;
	
	public UpdateManager$UpdatePackageModel() {
		
	}
	
	public UpdateManager$UpdatePackageModel(PackageModel from, PackageModel to) {
		this.from = from;
		this.to = to;
	}
	
	@Override
	public boolean equals(Object o) {
		if(o == null || !(o instanceof UpdateManager$UpdatePackageModel))
			return false;

		UpdateManager$UpdatePackageModel obj = (UpdateManager$UpdatePackageModel)o;
		// Equal only when both from and to match by PackageModel.equals.
		return (obj.from.equals(this.from) && obj.to.equals(this.to));
	}
}
