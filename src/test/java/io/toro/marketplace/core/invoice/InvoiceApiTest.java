package io.toro.marketplace.core.invoice;

import static org.junit.Assert.assertEquals;

import io.toro.marketplace.core.StubServer;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

public class InvoiceApiTest {

	@Rule
	public final StubServer server = new StubServer();

	@Test
	public void readsAnOrganizationsBillingItems() {
		server.stub.addBillingItem("acme", "Support", new BigDecimal("12.50"));
		InvoiceApi invoices = server.builder().build().getInvoiceApi();

		List<BillingItem> items = invoices.getBillingItems("acme");

		assertEquals(1, items.size());
		assertEquals("Support", items.get(0).name());
		assertEquals(new BigDecimal("12.50"), items.get(0).amount());
	}
}
