/*
 * Maps a product's unit, with its name, price and default flag, to an afinal table. The JSON
 * constructor upserts by UnitId: it saves this object as a new row when none exists, or fills and
 * updates the stored row, leaving this object empty. Any missing or mistyped key throws before the
 * write.
 */
package com.obmenia.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

import org.json.JSONObject;

@Table(name = "Unit")
public class Unit {
	@Id(column = "unitId")
	private String unitId;

	private String productId;

	private String name;

	private Double price;

	private Boolean isDefault;

	public String getUnitId() {
		return unitId;
	}

	public void setUnitId(String unitId) {
		this.unitId = unitId;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Double getPrice() {
		return price;
	}

	public void setPrice(Double price) {
		this.price = price;
	}

	public Boolean getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(Boolean isDefault) {
		this.isDefault = isDefault;
	}

	public Unit(){}

	public Unit(JSONObject json) throws Exception{
		try {
			int id = json.getInt("UnitId");
			Unit model = ModelBase.db.findById(id, Unit.class);

			Boolean isNew = false;
			if (model == null) {//如果获取为空，应该是新增
				model = this;
				model.unitId = String.valueOf(id);
				isNew = true;
			}

			model.setProductId(json.get("ProductId").toString());
			model.setName(json.getString("Name"));
			model.setPrice(json.getDouble("Price"));
			model.setIsDefault(json.getBoolean("IsDefault"));

			// Unlike bill products, new units get no local flag.
			if (isNew)
				ModelBase.db.save(model);
			else
				ModelBase.db.update(model);

		}catch(Exception ex){
			throw ex;
		}
	}
}
