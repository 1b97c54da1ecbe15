/*
 * validateLine returns a German message or null when the line is valid. addQuantity sums scans
 * with an overflow guard, and signatureMethod maps a list position to an identifier.
 */
package de.tornera.material;

/**
 * Pure validation and mapping rules for material issues.
 */
final class MaterialIssuePolicy {
	private MaterialIssuePolicy(){}

	static String validateLine(int itemId,int locationId,int inventoryId,int quantity){
		if(itemId<=0||locationId<=0||quantity<=0)return "Artikel, Quelllager und eine ganze Menge größer 0 sind erforderlich.";
		if(inventoryId>0&&quantity!=1)return "Einzelinventar kann nur mit Menge 1 ausgegeben werden.";
		return null;
	}

	static int addQuantity(int current,int scanned){
		if(scanned<=0)throw new IllegalArgumentException("Scanmenge ist ungültig.");
		int safeCurrent=Math.max(0,current);
		// A negative current is treated as 0. The sum is rejected before it could overflow, e.g.
		// current Integer.MAX_VALUE-2 with scanned 3.
		if(safeCurrent>Integer.MAX_VALUE-scanned)throw new IllegalArgumentException("Scanmenge ist zu groß.");
		return safeCurrent+scanned;
	}

	static String signatureMethod(int methodPosition){
		if(methodPosition==1)return "pc_signature_pad";
		if(methodPosition==2)return "company_app";
		// Any position other than 1 or 2, including 0 and negatives, falls back here.
		return "issuer_device";
	}
}
