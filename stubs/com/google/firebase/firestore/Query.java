// Stand-in for Firebase Firestore's Query: part of the local replacement of the private cloud's
// server, see com.google.firebase.internal.LocalCloud. Runs over the documents of one collection:
// the filters keep documents that have the field with a matching value, orderBy sorts ascending by a
// field (documents without it are left out), otherwise the order is by document id; the limit applies
// last, whatever the order of the calls that built the query.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.internal.LocalCloud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    private static final class Filter {
        final String field;
        final boolean greaterThan; // else equal to
        final Object value;

        Filter(String field, boolean greaterThan, Object value) {
            this.field = field;
            this.greaterThan = greaterThan;
            this.value = value;
        }

        boolean matches(Map<String, Object> fields) {
            if (!fields.containsKey(field)) {
                return false;
            }
            Object actual = fields.get(field);
            Integer order = compare(actual, value);
            return greaterThan ? order != null && order > 0 : Objects.equals(actual, value) || (order != null && order == 0);
        }
    }

    final String collectionPath;
    private final List<Filter> filters;
    private final String orderField;
    private final long limit;

    Query(String collectionPath) {
        this(LocalCloud.normalize(collectionPath), Collections.<Filter>emptyList(), null, -1);
    }

    private Query(String collectionPath, List<Filter> filters, String orderField, long limit) {
        this.collectionPath = collectionPath;
        this.filters = filters;
        this.orderField = orderField;
        this.limit = limit;
    }

    public Query whereGreaterThan(String field, Object value) {
        return withFilter(new Filter(field, true, value));
    }

    public Query whereEqualTo(String field, Object value) {
        return withFilter(new Filter(field, false, value));
    }

    public Query orderBy(String field) {
        return new Query(collectionPath, filters, field, limit);
    }

    /**
     * Any value is taken here: negative means no limit and 0 finds nothing, while Firestore
     * refuses a limit that is not positive.
     */
    public Query limit(long limit) {
        return new Query(collectionPath, filters, orderField, limit);
    }

    public Task<QuerySnapshot> get() {
        try {
            List<QueryDocumentSnapshot> found = new ArrayList<>();
            for (String id : LocalCloud.documentIds(collectionPath)) {
                DocumentReference reference = new DocumentReference(collectionPath + "/" + id);
                Map<String, Object> fields = LocalCloud.readDocument(reference.getPath());
                if (fields != null && matches(fields)) {
                    found.add(new QueryDocumentSnapshot(reference, fields));
                }
            }
            if (orderField != null) {
                found.removeIf(document -> !document.contains(orderField));
                // stable: documents with equal values stay in id order
                found.sort((a, b) -> sortOrder(a.get(orderField), b.get(orderField)));
            }
            if (limit >= 0 && found.size() > limit) {
                found = new ArrayList<>(found.subList(0, (int) limit));
            }
            return Tasks.forResult(new QuerySnapshot(found));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    private Query withFilter(Filter filter) {
        List<Filter> more = new ArrayList<>(filters);
        more.add(filter);
        return new Query(collectionPath, more, orderField, limit);
    }

    private boolean matches(Map<String, Object> fields) {
        for (Filter filter : filters) {
            if (!filter.matches(fields)) {
                return false;
            }
        }
        return true;
    }

    /** Values of one kind compare; values of different kinds sort by kind. */
    private static int sortOrder(Object a, Object b) {
        Integer order = compare(a, b);
        if (order != null) {
            return order;
        }
        // Mixed kinds order by Java class name here; Firestore uses its fixed type order, booleans
        // before numbers before strings.
        return String.valueOf(a == null ? null : a.getClass().getName())
                .compareTo(String.valueOf(b == null ? null : b.getClass().getName()));
    }

    /** null when the two values are of kinds that don't compare. */
    private static Integer compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            Number x = (Number) a, y = (Number) b;
            boolean integral = !(x instanceof Double || x instanceof Float || y instanceof Double || y instanceof Float);
            return integral ? Long.compare(x.longValue(), y.longValue()) : Double.compare(x.doubleValue(), y.doubleValue());
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return null;
    }
}
