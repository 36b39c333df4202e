package IxtaTia;

/**
 * The scroll id or point in time id that later pages of one select reuse; closing it frees it on
 * the server.
 */
public class ScrollCursor {
	private final DocumentKey props;
	private final boolean pointInTime;
	private String scrollId = "";

	public ScrollCursor(DocumentKey props, boolean pointInTime, String scrollId) {
		this.props = props;
		this.pointInTime = pointInTime;
		this.scrollId = scrollId;
	}

	public String getScrollId() {
		return scrollId;
	}

	public void setScrollId(String scrollId) {
		this.scrollId = scrollId;
	}

	public void close() throws SchemaException {
		// With no id open, no request is sent.
		if (StringUtils.isEmpty(scrollId)) {
			return;
		}
		ElasticRequest request = new ElasticRequest(props, props);
		request.setPath(pointInTime ? "_pit" : "_search/scroll");
		request.setMethod("DELETE");
		// The point in time API takes the id as "id"; the scroll API takes it as "scroll_id".
		request.setBody(pointInTime ? "{\"id\":" + StringUtils.toJsonString(scrollId) + "}" : "{\"scroll_id\":" + StringUtils.toJsonString(scrollId) + "}");
		// Cleared before sending, so a second close sends nothing even if this request fails.
		scrollId = "";
		request.send(false);
	}
}
