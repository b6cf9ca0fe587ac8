/*
 * Callback an endless list calls when the user reaches its end and another page should be loaded.
 */
package com.eldavel.digital.digitaldripped.lists;

public interface LoadDataListener {
    void loadData();
}
