package im.momo.service.pushable.proxy.types;

/** A business (message channel, e.g. "momo_im") a subscription asks for. */
public class SMSPBusiness {
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
