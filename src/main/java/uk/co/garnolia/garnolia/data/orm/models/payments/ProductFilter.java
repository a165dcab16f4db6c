/*
 * Models a product filter that is received as JSON and stored with ORMLite, and turns a list of
 * filters into a query condition. createOrUpdate flattens the JSON title/value items into two
 * parallel arrays before saving, and skips filters of type "children". filterProducts reads
 * filterField to choose a column. The add and remove methods edit the arrays in place on the
 * object by swapping in new arrays.
 */
package uk.co.garnolia.garnolia.data.orm.models.payments;

import android.support.annotation.WorkerThread;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import uk.co.garnolia.garnolia.service.ContextService;

@Data
@Setter
@ToString
@NoArgsConstructor
public class ProductFilter {

    /**
     * Marks a free-text search filter whose first value is matched against product names.
     */
    public static final String FILTER_TYPE_APP_INTERNAL_SEARCH = "androidappInternalSearchType";

    @SerializedName("_id")
    @DatabaseField(id = true)
    protected String id;

    @SerializedName("typeValue")
    @DatabaseField
    String filterField;

    @SerializedName("typeTitle")
    @DatabaseField
    String filterHumanReadableField;

    @Getter
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String[] filterValue;

    @Getter
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String[] filterTitle;

    /**
     * Present only in JSON; createOrUpdate copies it into the two arrays.
     */
    @SerializedName("values")
    private List<ProductFilterItem> remoteFilterItems;

    public ProductFilter(String id, String filterType, String filterHumanReadableTitle, String filterTitle, String
            filterValue) {
        this.id = id;
        this.filterField = filterType;
        this.filterHumanReadableField = filterHumanReadableTitle;
        this.filterTitle = new String[]{filterTitle};
        this.filterValue = new String[]{filterValue};
    }

    public ProductFilter(ProductFilter filter) {
        this.id = filter.getId();
        this.filterField = filter.filterField;
        this.filterHumanReadableField = filter.filterHumanReadableField;

        // The arrays are shared, but add and remove replace them rather than editing them, so the
        // copy keeps its old arrays.
        this.filterValue = filter.filterValue;
        this.filterTitle = filter.filterTitle;
    }


    @WorkerThread
    public void createOrUpdate() throws SQLException, ContextService.ServiceMissingException {
        if (filterField.equals("children")) return; // children filters are not stored
        Dao<ProductFilter, String> dao = ContextService.getPaymentsFiltersDao();


        if (remoteFilterItems != null) {
            //we need to set filterValue & filterTitle here!
            filterValue = new String[remoteFilterItems.size()];
            filterTitle = new String[remoteFilterItems.size()];

            int i = 0;
            for (ProductFilterItem productFilterItem : remoteFilterItems) {
                filterValue[i] = productFilterItem.getValue();
                filterTitle[i] = productFilterItem.getTitle();
                i++;
            }

        } else {
            //remoteFilterItems == null
            filterValue = new String[]{};
            filterTitle = new String[]{};
        }

        dao.createOrUpdate(this);
    }

    public static Where filterProducts(List<ProductFilter> filters, QueryBuilder queryBuilder) throws SQLException {
        //filters of different types are combined with AND
        Where<?, ?> where = queryBuilder.where();


        //stored for filtering in organisational/category groups
        Where<?, ?> searchwhere = null;
        Where<?, ?> categorywhere = null;
        Where<?, ?> organisationwhere = null;

        for (ProductFilter filter : filters) {
            if (filter.getFilterField().equals(FILTER_TYPE_APP_INTERNAL_SEARCH)) {
                // Uses only the first value, wrapped for a substring match, e.g. "pen" becomes
                // "%pen%".
                searchwhere = where.like("name", "%" + filter.getFilterValue()[0] + "%");
            }
            else if (filter.getFilterField().equals("categories")) {
                // A product matches if its categoryId is any of the selected values.
                categorywhere = where.in("categoryId", (Object[]) filter.getFilterValue());
            }
            else if(filter.getFilterField().equals("organisations")){
                organisationwhere = where.in("school", (Object[])filter.getFilterValue());
            }
        }

        List<Where> wheres = new ArrayList<>();
        if(searchwhere != null) wheres.add(searchwhere);
        if(categorywhere != null) wheres.add(categorywhere);
        if(organisationwhere != null) wheres.add(organisationwhere);

        // Joins the one to three collected conditions with AND. With one, that condition is
        // returned as is. With none (for example an empty list or only unknown types), it returns
        // null.
        return  wheres.size() == 3 ? where.and(wheres.get(0), wheres.get(1), wheres.get(2)) :
                wheres.size() == 2 ? where.and(wheres.get(0), wheres.get(1)) :
                wheres.size() == 1 ? wheres.get(0) : null;
    }

    public void addFilterTitleAndValue(String t, String v) {
        filterTitle = addStringToArray(filterTitle, t);
        filterValue = addStringToArray(filterValue, v);
    }

    private String[] addStringToArray(String[] stringArray, String addString) {
        // Builds a copy one longer with the new string last, e.g. ["a"] plus "b" gives ["a","b"].
        String[] newArray = new String[stringArray.length + 1];
        for (int i = 0; i < stringArray.length; i++) {
            newArray[i] = stringArray[i];
        }

        newArray[stringArray.length] = addString;
        return newArray;
    }

    public void removeFilterTitleAndValue(String t, String v) {
        filterTitle = removeStringFromArray(filterTitle, t);
        filterValue = removeStringFromArray(filterValue, v);
    }

    public String[] removeStringFromArray(String[] stringArray, String removeString) {
        List<String> stringList = new ArrayList<>();
        for (String item : stringArray) {
            stringList.add(item);
        }
        // Removes only the first equal element; if none matches, an unchanged copy is returned.
        stringList.remove(removeString);
        return stringList.toArray(new String[stringList.size()]);
    }
}
