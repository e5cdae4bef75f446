package io.toro.common.data;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the paging library the client was written against, which no registry serves:
 * one page of a larger list.
 */
public interface Page<T> {

	List<T> getContent();

	static <T> Page<T> empty() {
		return new DefaultPage<>(Collections.<T>emptyList(), Pageable.create(0, 0), 0);
	}
}
