package io.toro.common.data;

import java.util.List;

/**
 * Stand-in for the paging library the client was written against, which no registry serves:
 * a page that holds its content, where it stands and the size of the whole list.
 */
public class DefaultPage<T> implements Page<T> {

	private final List<T> content;

	private final Pageable pageable;

	private final long total;

	public DefaultPage(List<T> content, Pageable pageable, long total) {
		this.content = content;
		this.pageable = pageable;
		this.total = total;
	}

	@Override
	public List<T> getContent() {
		return content;
	}

	@Override
	public String toString() {
		return "page " + pageable.getPageNumber() + " of size " + pageable.getPageSize() + ", " + total + " in all: " + content;
	}
}
