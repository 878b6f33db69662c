/*
 * Builds every provider once in its constructor and keeps them for the life of the application.
 * Context, SharedPreferences and the Editor form a chain of cached providers, each built from the
 * one before. The API client is rebuilt on each request from a Retrofit builder that takes Gson
 * and OkHttp providers. View model providers sit in a map keyed by class name, which
 * viewModelFactory reads. The inject methods hand the same providers to each class's
 * MembersInjector. The order of assignments in the constructor matters, because each factory is
 * given the provider objects created before it.
 */
package tr.gov.evnovia.di;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import dagger.internal.DoubleCheck;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.inject.Provider;

import retrofit2.Retrofit;

import tr.gov.evnovia.Hilt_App;
import tr.gov.evnovia.api.ApiClient;
import tr.gov.evnovia.arksignerv9.activities.AldaRexViewModel;
import tr.gov.evnovia.di.module.ApiModule;
import tr.gov.evnovia.di.module.ApiModule_ProvideGson$app_normalReleaseFactory;
import tr.gov.evnovia.di.module.ApiModule_ProvideOkHttpClient$app_normalReleaseFactory;
import tr.gov.evnovia.di.module.ApiModule_ProvideRetrofitBuilder$app_normalReleaseFactory;
import tr.gov.evnovia.di.module.AppModule;
import tr.gov.evnovia.di.module.AppModule_ProvideExecutor$app_normalReleaseFactory;
import tr.gov.evnovia.di.module.AppModule_ProvideSharedPreferences$app_normalReleaseFactory;
import tr.gov.evnovia.di.module.AppModule_ProvideSharedPreferencesEditor$app_normalReleaseFactory;
import tr.gov.evnovia.ui.dashboard.*;
import tr.gov.evnovia.ui.dashboard.list.*;
import tr.gov.evnovia.ui.dashboard.menu.*;
import tr.gov.evnovia.ui.document.*;
import tr.gov.evnovia.ui.document_list.*;
import tr.gov.evnovia.ui.employee_report.*;
import tr.gov.evnovia.ui.havale.*;
import tr.gov.evnovia.ui.login.*;
import tr.gov.evnovia.ui.main.*;
import tr.gov.evnovia.ui.permission.approval.*;
import tr.gov.evnovia.ui.permission.request.*;
import tr.gov.evnovia.ui.profile.*;
import tr.gov.evnovia.ui.search.*;
import tr.gov.evnovia.ui.send_back.*;
import tr.gov.evnovia.ui.sheet.*;
import tr.gov.evnovia.ui.sign.*;
import tr.gov.evnovia.ui.subrole.*;
import tr.gov.evnovia.util.ExitAppService;
import tr.gov.evnovia.util.ExitAppService_GeneratedInjector;
import tr.gov.evnovia.util.ExitAppService_MembersInjector;

/**
 * Written by hand in place of Hilt's generated singleton component: one per application, made
 * by Hilt_App. The @Singleton bindings (Context, SharedPreferences, Editor) are made once; the
 * rest come new from the module factories on each request. View models are built by their
 * factories under the names their KeyModule gives.
 */
public final class AppComponent implements
        DashboardActivity_GeneratedInjector, TabListFragment_GeneratedInjector,
        MenuFragment_GeneratedInjector, DocumentActivity_GeneratedInjector,
        DocumentListDetailActivity_GeneratedInjector, DocumentListActivity_GeneratedInjector,
        EmployeeReportActivity_GeneratedInjector, HavaleActivity_GeneratedInjector,
        LoginActivity_GeneratedInjector, MainActivity_GeneratedInjector,
        EmployeePermissionDetailActivity_GeneratedInjector,
        EmployeesPermissionListActivity_GeneratedInjector,
        PermissionRequestActivity_GeneratedInjector, RequestPermissionFragment_GeneratedInjector,
        UserPermissionListFragment_GeneratedInjector, ProfileActivity_GeneratedInjector,
        DocumentSearchActivity_GeneratedInjector, SendBackActivity_GeneratedInjector,
        BottomSheetFragment_GeneratedInjector, MobileSignActivity_GeneratedInjector,
        MsFingerPrintActivity_GeneratedInjector, SubRoleActivity_GeneratedInjector,
        ExitAppService_GeneratedInjector {

    /**
     * Wrapped in DoubleCheck: the first get builds the value and every later get returns that same
     * object.
     */
    private final Provider<Context> contextProvider;
    private final Provider<SharedPreferences> preferencesProvider;
    private final Provider<SharedPreferences.Editor> editorProvider;
    /**
     * Not wrapped in DoubleCheck, so each get asks the module's factory again.
     */
    private final Provider<Executor> executorProvider;
    /**
     * Each get calls provideRetrofit again, with a builder made for that call from fresh Gson and
     * OkHttp providers.
     */
    private final Provider<ApiClient> apiClientProvider;
    /**
     * Keys must equal modelClass.getName(), because that is the string viewModelFactory looks up.
     * A key that differs is never found.
     */
    private final Map<String, Provider<? extends ViewModel>> viewModels = new HashMap<>();

    public AppComponent(Application application) {
        AppModule appModule = new AppModule();
        ApiModule apiModule = new ApiModule();
        // The application context is fetched only on the first get, and the same context is kept
        // afterwards.
        contextProvider = DoubleCheck.provider(
                (Provider<Context>) () -> appModule.provideApplicationContext(application));
        // Built from contextProvider, so contextProvider must already be assigned. All
        // SharedPreferences users share this one instance.
        preferencesProvider = DoubleCheck.provider(
                AppModule_ProvideSharedPreferences$app_normalReleaseFactory.create(
                        appModule, contextProvider));
        // The Editor comes from the cached SharedPreferences, and every class that asks for an
        // Editor gets this same Editor.
        editorProvider = DoubleCheck.provider(
                AppModule_ProvideSharedPreferencesEditor$app_normalReleaseFactory.create(
                        appModule, preferencesProvider));
        executorProvider = AppModule_ProvideExecutor$app_normalReleaseFactory.create(appModule);
        // Gson and OkHttp are passed in as providers, so the builder factory asks for them only
        // when a builder is requested.
        Provider<Retrofit.Builder> builderProvider =
                ApiModule_ProvideRetrofitBuilder$app_normalReleaseFactory.create(apiModule,
                        ApiModule_ProvideGson$app_normalReleaseFactory.create(apiModule),
                        ApiModule_ProvideOkHttpClient$app_normalReleaseFactory.create(apiModule));
        // Building the client calls get on the builder provider, so each call works from a new
        // Retrofit.Builder.
        apiClientProvider = () -> apiModule.provideRetrofit(builderProvider.get());

        // These local names refer to the same provider objects as the fields and only shorten the
        // registrations below.
        Provider<ApiClient> api = apiClientProvider;
        Provider<Context> context = contextProvider;
        // Only providers are stored here. No view model is built until create asks for one.
        viewModels.put(DashboardViewModel_HiltModules.KeyModule.provide(),
                DashboardViewModel_Factory.create(api, context));
        viewModels.put(TabListViewModel_HiltModules.KeyModule.provide(),
                TabListViewModel_Factory.create(api, context));
        // The menu view model takes SharedPreferences in place of the API client.
        viewModels.put(MenuViewModel_HiltModules.KeyModule.provide(),
                MenuViewModel_Factory.create(preferencesProvider, context));
        viewModels.put(DocumentViewModel_HiltModules.KeyModule.provide(),
                DocumentViewModel_Factory.create(api, context));
        viewModels.put(DocumentListViewModel_HiltModules.KeyModule.provide(),
                DocumentListViewModel_Factory.create(api, context));
        viewModels.put(EmployeeReportViewModel_HiltModules.KeyModule.provide(),
                EmployeeReportViewModel_Factory.create(api, context));
        viewModels.put(HavaleViewModel_HiltModules.KeyModule.provide(),
                HavaleViewModel_Factory.create(api, context));
        // The login view model gets the shared Editor, so what it writes goes through the same
        // Editor the other screens use.
        viewModels.put(LoginViewModel_HiltModules.KeyModule.provide(),
                LoginViewModel_Factory.create(api, context, editorProvider));
        // Both MainViewModel and ProfileViewModel get the cached SharedPreferences and Editor, so
        // all three view models share them.
        viewModels.put(MainViewModel_HiltModules.KeyModule.provide(),
                MainViewModel_Factory.create(api, context, preferencesProvider, editorProvider));
        viewModels.put(PermissionViewModel_HiltModules.KeyModule.provide(),
                PermissionViewModel_Factory.create(api, context));
        viewModels.put(RequestPermissionViewModel_HiltModules.KeyModule.provide(),
                RequestPermissionViewModel_Factory.create(api, context));
        viewModels.put(ProfileViewModel_HiltModules.KeyModule.provide(),
                ProfileViewModel_Factory.create(api, context, preferencesProvider, editorProvider));
        viewModels.put(DocumentSearchViewModel_HiltModules.KeyModule.provide(),
                DocumentSearchViewModel_Factory.create(api, context));
        viewModels.put(SendBackViewModel_HiltModules.KeyModule.provide(),
                SendBackViewModel_Factory.create(api, context));
        viewModels.put(SheetViewModel_HiltModules.KeyModule.provide(),
                SheetViewModel_Factory.create(api, context));
        viewModels.put(MobileSignViewModel_HiltModules.KeyModule.provide(),
                MobileSignViewModel_Factory.create(api, context));
        // The tree holds no generated factory for the card-signing view model; it is built alike.
        viewModels.put(AldaRexViewModel.class.getName(),
                () -> new AldaRexViewModel(api.get(), context.get()));
    }

    public static AppComponent from(Context context) {
        // The application must be a Hilt_App, otherwise the cast throws ClassCastException.
        // component() also creates the component if App's onCreate has not run yet.
        return ((Hilt_App) context.getApplicationContext()).component();
    }

    /**
     * Builds the view models this component knows; any other goes to the screen's own default
     * factory.
     */
    public ViewModelProvider.Factory viewModelFactory(ViewModelProvider.Factory delegate) {
        // A new factory object is returned on each call, but all of them read the same viewModels
        // map.
        return new ViewModelProvider.Factory() {
            @Override
            public <T extends ViewModel> T create(Class<T> modelClass) {
                // Looks up the class name. For example, DashboardViewModel's name finds the
                // provider registered in the constructor.
                Provider<? extends ViewModel> provider = viewModels.get(modelClass.getName());
                // Classes with no registered provider go to the delegate. cast throws
                // ClassCastException if a provider registered under this name builds a different
                // type.
                return provider == null ? delegate.create(modelClass) : modelClass.cast(provider.get());
            }
        };
    }

    @Override
    public void injectDashboardActivity(DashboardActivity instance) {
        // A new injector is made on each call. It fills the activity's fields by calling get on
        // the cached providers at that moment.
        DashboardActivity_MembersInjector.create(preferencesProvider, editorProvider)
                .injectMembers(instance);
    }

    @Override
    public void injectLoginActivity(LoginActivity instance) {
        LoginActivity_MembersInjector.create(preferencesProvider, editorProvider)
                .injectMembers(instance);
    }

    @Override
    public void injectEmployeePermissionDetailActivity(EmployeePermissionDetailActivity instance) {
        // Each injection gets its own ApiClient, because apiClientProvider builds a new one on
        // every get.
        EmployeePermissionDetailActivity_MembersInjector.create(apiClientProvider)
                .injectMembers(instance);
    }

    @Override
    public void injectMsFingerPrintActivity(MsFingerPrintActivity instance) {
        MsFingerPrintActivity_MembersInjector.create(apiClientProvider).injectMembers(instance);
    }

    @Override
    public void injectSubRoleActivity(SubRoleActivity instance) {
        SubRoleActivity_MembersInjector.create(apiClientProvider).injectMembers(instance);
    }

    @Override
    public void injectExitAppService(ExitAppService instance) {
        // The service gets the executor from the uncached provider, along with the shared
        // SharedPreferences and Editor.
        ExitAppService_MembersInjector.create(executorProvider, preferencesProvider, editorProvider)
                .injectMembers(instance);
    }

    // The classes below have no injected fields.

    @Override
    public void injectTabListFragment(TabListFragment instance) {
    }

    @Override
    public void injectMenuFragment(MenuFragment instance) {
    }

    @Override
    public void injectDocumentActivity(DocumentActivity instance) {
    }

    @Override
    public void injectDocumentListDetailActivity(DocumentListDetailActivity instance) {
    }

    @Override
    public void injectDocumentListActivity(DocumentListActivity instance) {
    }

    @Override
    public void injectEmployeeReportActivity(EmployeeReportActivity instance) {
    }

    @Override
    public void injectHavaleActivity(HavaleActivity instance) {
    }

    @Override
    public void injectMainActivity(MainActivity instance) {
    }

    @Override
    public void injectEmployeesPermissionListActivity(EmployeesPermissionListActivity instance) {
    }

    @Override
    public void injectPermissionRequestActivity(PermissionRequestActivity instance) {
    }

    @Override
    public void injectRequestPermissionFragment(RequestPermissionFragment instance) {
    }

    @Override
    public void injectUserPermissionListFragment(UserPermissionListFragment instance) {
    }

    @Override
    public void injectProfileActivity(ProfileActivity instance) {
    }

    @Override
    public void injectDocumentSearchActivity(DocumentSearchActivity instance) {
    }

    @Override
    public void injectSendBackActivity(SendBackActivity instance) {
    }

    @Override
    public void injectBottomSheetFragment(BottomSheetFragment instance) {
    }

    @Override
    public void injectMobileSignActivity(MobileSignActivity instance) {
    }
}
